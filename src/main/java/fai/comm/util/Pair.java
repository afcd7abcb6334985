/*
 * Holds two nullable values that are compared and hashed by value, and moves them to and from a
 * FaiBuffer as one group. toBuffer writes a GROUP_BEG header under the caller's key, then the
 * first value under key 1 and the second under key 2, each only when it is non-null, then a
 * GROUP_END header under the same key. fromBuffer reads and checks the GROUP_BEG header, then
 * decodePair reads fields until GROUP_END. The parsePair helpers run fromBuffer on a fresh Pair
 * and turn any nonzero code into null.
 */
package fai.comm.util;

import java.nio.ByteBuffer;
import java.util.Objects;

public class Pair<F, S> {
    public F first;
    public S second;

    public Pair() {
    }

    public Pair(F _first, S _second) {
        this.first = _first;
        this.second = _second;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Pair)) {
            return false;
        }
        // The unchecked cast does no harm because only Objects.equals is called on the fields, so
        // no F or S method is used; a null argument has already failed the instanceof test.
        Pair<F, S> pair = (Pair<F, S>) object;

        if (!Objects.equals(this.first, pair.first)) {
            return false;
        }

        return Objects.equals(this.second, pair.second);
    }

    @Override
    public int hashCode() {
        int fHash = (this.first != null) ? this.first.hashCode() : 0;
        int sHash = (this.second != null) ? this.second.hashCode() : 0;

        // XOR makes the hash symmetric: a first hash of 5 and a second hash of 3 give 6, the same
        // as the swapped pair, and any pair whose two values hash equally gives 0.
        return fHash ^ sHash;
    }

    public void clear() {
        this.first = null;
        this.second = null;
    }

    @Override
    public Pair<F, S> clone() {
        Pair<F, S> pair = new Pair<F, S>();

        pair.first = (F) Var.clone(this.first);
        pair.second = (S) Var.clone(this.second);

        return pair;
    }

    public int toBuffer(FaiBuffer buf, int key) {
        return toBuffer(buf, key, null);
    }

    /**
     * Returns 0 on success, -2 for a null buffer, or the first nonzero code from encodeDef or
     * Var.toBuffer; after a failure the buffer may already hold the opening header and some
     * fields.
     */
    public int toBuffer(FaiBuffer buf, int key, ParamDef paramDef) {
        int rt = -1;

        if (buf == null) {
            rt = -2;
            Log.logErr(rt, "buf=null");
            return rt;
        }

        if (0 != (rt = buf.encodeDef(key, FaiBuffer.Type.GROUP_BEG))) {
            return rt;
        }

        // A null field is left out entirely, so decodePair, which clears the pair first, restores
        // it as null.
        if (this.first != null) {
            if (0 != (rt = Var.toBuffer(buf, 1, this.first, paramDef))) {
                Log.logErr(rt, "codec err;first=%s", this.first);
                return rt;
            }
        }

        if (this.second != null) {
            if (0 != (rt = Var.toBuffer(buf, 2, this.second, paramDef))) {
                Log.logErr(rt, "codec err;second=%s", this.second);
                return rt;
            }
        }

        return buf.encodeDef(key, FaiBuffer.Type.GROUP_END);
    }

    public int fromBuffer(ByteBuffer buf, Ref<Integer> keyRef) {
        return fromBuffer(new FaiBuffer(buf), keyRef, null);
    }

    public int fromBuffer(FaiBuffer buf, Ref<Integer> keyRef) {
        return fromBuffer(buf, keyRef, null);
    }

    public int fromBuffer(ByteBuffer buf, Ref<Integer> keyRef, ParamDef paramDef) {
        return fromBuffer(new FaiBuffer(buf), keyRef, paramDef);
    }

    /**
     * keyRef receives the key found in the opening header, so the caller learns which key the
     * group was stored under. Returns -2 for a null buffer, -5 when the next header is not
     * GROUP_BEG, and otherwise decodePair's code.
     */
    public int fromBuffer(FaiBuffer buf, Ref<Integer> keyRef, ParamDef paramDef) {
        int rt = -1;

        if (buf == null) {
            rt = -2;
            Log.logErr(rt, "arg err");
            return rt;
        }
        Ref<Byte> typeRef = new Ref<Byte>();
        if (0 != (rt = buf.decodeDef(keyRef, typeRef))) {
            return rt;
        }

        if (typeRef.value != FaiBuffer.Type.GROUP_BEG) {
            rt = -5;
            Log.logErr(rt, "not match group;type=%d", typeRef.value);
            return rt;
        }

        return Pair.decodePair(buf, this, paramDef);
    }

    @SuppressWarnings("unchecked")
    public static <F, S> Pair<F, S> parsePair(ByteBuffer buf, Ref<Integer> keyRef, ParamDef paramDef) {
        Pair<F, S> pair = new Pair<F, S>();

        int rt = pair.fromBuffer(buf, keyRef, paramDef);
        if (0 != rt) {
            return null;
        }

        return pair;
    }

    @SuppressWarnings("unchecked")
    public static <F, S> Pair<F, S> parsePair(FaiBuffer buf, Ref<Integer> keyRef, ParamDef paramDef) {
        Pair<F, S> pair = new Pair<F, S>();

        int rt = pair.fromBuffer(buf, keyRef, paramDef);
        if (0 != rt) {
            return null;
        }

        return pair;
    }

    @SuppressWarnings("unchecked")
    public static <F, S> Pair<F, S> parsePair(ByteBuffer buf, Ref<Integer> keyRef) {
        Pair<F, S> pair = new Pair<F, S>();

        int rt = pair.fromBuffer(buf, keyRef, null);
        if (0 != rt) {
            return null;
        }

        return pair;
    }

    @SuppressWarnings("unchecked")
    public static <F, S> Pair<F, S> parsePair(FaiBuffer buf, Ref<Integer> keyRef) {
        Pair<F, S> pair = new Pair<F, S>();

        int rt = pair.fromBuffer(buf, keyRef, null);
        if (0 != rt) {
            return null;
        }

        return pair;
    }

    /**
     * Expects the opening GROUP_BEG header to be consumed already. Returns 0 at GROUP_END, -2 for
     * a null buffer or pair, -5 for a key other than 1 or 2 or for a field header whose type is
     * not VARINT, or any nonzero code from decodeDef or Var.decodeObject. On error the pair keeps
     * the fields read so far.
     */
    public static <F, S> int decodePair(FaiBuffer buf, Pair<F, S> pair, ParamDef paramDef) {
        int rt = -1;

        if (buf == null || pair == null) {
            rt = -2;
            Log.logErr(rt, "arg err");
            return rt;
        }

        // Clearing first means a field absent from the stream ends up null instead of keeping an
        // earlier value.
        pair.clear();

        Ref<Byte> typeRef = new Ref<Byte>();
        Ref<Integer> keyRef = new Ref<Integer>();
        while (true) {
            if (0 != (rt = buf.decodeDef(keyRef, typeRef))) {
                return rt;
            }

            if (typeRef.value == FaiBuffer.Type.GROUP_END) {
                return 0;
            }

            if (keyRef.value == 1) {
                // 首元素

                if (typeRef.value != FaiBuffer.Type.VARINT) {
                    rt = -5;
                    Log.logErr(rt, "codec obj-type type err;type=%d", typeRef.value);
                    return rt;
                }

                Ref<Object> objectRef = new Ref<Object>();
                if (0 != (rt = Var.decodeObject(buf, objectRef, paramDef))) {
                    return rt;
                }

                // The cast is unchecked, so any decoded object is accepted as F; a repeated key 1
                // overwrites the earlier value.
                pair.first = (F) objectRef.value;

            } else if (keyRef.value == 2) {
                // 第二元素

                if (typeRef.value != FaiBuffer.Type.VARINT) {
                    rt = -5;
                    Log.logErr(rt, "codec obj-type type err;type=%d", typeRef.value);
                    return rt;
                }

                Ref<Object> objectRef = new Ref<Object>();
                if (0 != (rt = Var.decodeObject(buf, objectRef, paramDef))) {
                    return rt;
                }

                pair.second = (S) objectRef.value;

            } else {
                // Only keys 1 and 2 are valid inside a pair group; any other key aborts with -5.
                rt = -5;
                Log.logErr(rt, "codec obj-key type err;key=%d", keyRef.value);
                return rt;
            }
        } // end of while

    }

    public String toJson() {
        StringBuilder buf = new StringBuilder(100);
        toJson(buf);
        return buf.toString();
    }

    /**
     * Appends an object with exactly the keys first and second, in that order; how each value,
     * null included, is rendered is left to Var.toJson.
     */
    public void toJson(StringBuilder buf) {
        buf.append("{\"first\":");
        Var.toJson(this.first, buf);

        buf.append(",\"second\":");
        Var.toJson(this.second, buf);
        buf.append("}");
    }

    public String toHtmlJson() {
        StringBuilder buf = new StringBuilder(100);
        toHtmlJson(buf);
        return buf.toString();
    }

    /**
     * Same layout as toJson, with each value rendered by Var.toHtmlJson instead.
     */
    public void toHtmlJson(StringBuilder buf) {
        buf.append("{\"first\":");
        Var.toHtmlJson(this.first, buf);

        buf.append(",\"second\":");
        Var.toHtmlJson(this.second, buf);
        buf.append("}");
    }
}
