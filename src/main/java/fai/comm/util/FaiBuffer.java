/*
 * Encodes and decodes tagged fields in a growable ByteBuffer: each field is a varint tag packing a
 * key and a wire type, followed by a varint, a varlong or a length-prefixed byte run. Put methods
 * write at the current position and keep the limit at the end of written data, growing the buffer
 * through setBufLimit when needed. Get methods read from the same position, decode the tag, check
 * the wire type and then decode the value, so fields must be read back in the order written, after
 * rewinding. Methods report status as an int, 0 on success and negative on failure, and deliver
 * values through Ref holders.
 */
package fai.comm.util;

import java.nio.ByteBuffer;
import java.util.Calendar;

import sun.nio.ch.DirectBuffer;

public class FaiBuffer {
	// byte buffer
	private ByteBuffer m_buf;

	// default buf size
	private static final int DEFAULT_SIZE = 1024;
	/**
	 * Starting capacity when the boolean-flag constructor asks for a direct buffer; heap buffers
	 * start at 1024 bytes.
	 */
	private static final int DEFAULT_SIZE_DIRECT = 10 * 1024;

	// data type
	public static final class Type {
		/**
		 * Wire types; encodeDef stores them in the low three bits of each tag, so at most eight
		 * values fit.
		 */
		public static final byte VARINT = 0;
		public static final byte VARLONG = 1;
		public static final byte LEN_BYTES = 2;
		public static final byte GROUP_BEG = 3;
		public static final byte GROUP_END = 4;
	}

	// help
	public static ByteBuffer allocateDirectBuffer(int size) {
		return ByteBuffer.allocateDirect(size);
	}

	public static byte[] getBufferArray(ByteBuffer buf) {
		return getBufferArray(buf, buf.limit(), null);
	}

	// len = cnt
	public static byte[] getBufferArray(ByteBuffer buf, int len, Ref<Integer> posRef) {
		// Direct buffers have no accessible backing array, so len bytes are copied into a fresh
		// array from index 0, and posRef is reset to 0 so callers can use posRef.value as the
		// offset into whichever array comes back. Position and limit are restored in finally; on
		// failure null is returned after logging.
		if (buf instanceof DirectBuffer) {
			int oldPos = buf.position();
			int oldLimit = buf.limit();
			try {
				byte[] bufTmp = new byte[len];
				int pos = 0;
				if (posRef != null) {
					pos = posRef.value;
					posRef.value = 0;
				}
				buf.position(pos);
				buf.limit(pos + len);
				buf.get(bufTmp);
				return bufTmp;
			} catch (Exception exp) {
				Log.logErr(exp, "get array error");
				return null;
			} finally {
				buf.position(oldPos);
				buf.limit(oldLimit);
			}
		}
		// Heap buffers return their whole backing array without copying; len is not applied and
		// posRef keeps the caller's position, which then serves as the start offset.
		return buf.array();
	}

	public FaiBuffer() {
		m_buf = ByteBuffer.allocate(DEFAULT_SIZE);
	}

	public FaiBuffer(int size) {
		m_buf = ByteBuffer.allocate(size);
	}

	public FaiBuffer(ByteBuffer buf) {
		this(buf, true);
	}

	/**
	 * The given buffer is used directly, not copied; rewind sets the position to 0 but keeps the
	 * limit, so reading starts at the beginning of the existing data.
	 */
	public FaiBuffer(ByteBuffer buf, boolean rewind) {
		m_buf = buf;
		if (rewind) {
			m_buf.rewind();
		}
	}

	/**
	 * Writes land in the caller's array until growth in setBufLimit swaps in a new one.
	 */
	public FaiBuffer(byte[] bytes) {
		m_buf = ByteBuffer.wrap(bytes);
		m_buf.rewind();
	}

	public FaiBuffer(boolean direct) {
		if (direct) {
			m_buf = allocateDirectBuffer(DEFAULT_SIZE_DIRECT);
		} else {
			m_buf = ByteBuffer.allocate(DEFAULT_SIZE);
		}
	}

	public FaiBuffer(boolean direct, int size) {
		if (direct) {
			m_buf = allocateDirectBuffer(size);
		} else {
			m_buf = ByteBuffer.allocate(size);
		}
	}

	// ------------------------- common ops ------------------------------
	public ByteBuffer buffer() {
		// setBufLimit can replace this buffer when a write needs more room, so a reference kept
		// across writes may no longer be the one being written.
		return m_buf;
	}

	public void clear() {
		// Resets position to 0 and limit to capacity; old bytes are not erased, only overwritten
		// by later puts.
		m_buf.clear();
	}

	// put
	public int putInt(int key, int value) {
		// Each put writes the tag, then the value, and returns the first nonzero status; a failure
		// after the tag leaves the tag written.
		int rt = encodeDef(key, Type.VARINT);
		if (rt != 0)
			return rt;
		rt = encodeVarint(value);
		if (rt != 0)
			return rt;
		return rt;
	}

	public int putBoolean(int key, boolean value) {
		int rt = encodeDef(key, Type.VARINT);
		if (rt != 0)
			return rt;
		rt = encodeVarint(value ? 1 : 0);
		if (rt != 0)
			return rt;
		return rt;
	}

	public int putByte(int key, byte value) {
		int rt = encodeDef(key, Type.VARINT);
		if (rt != 0)
			return rt;
		rt = encodeVarint(value);
		if (rt != 0)
			return rt;
		return rt;
	}

	public int putShort(int key, short value) {
		int rt = encodeDef(key, Type.VARINT);
		if (rt != 0)
			return rt;
		rt = encodeVarint(value);
		if (rt != 0)
			return rt;
		return rt;
	}

	public int putFloat(int key, float value) {
		int rt = encodeDef(key, Type.VARINT);
		if (rt != 0)
			return rt;
		// The raw bits go out as an unsigned varint, so a float with the sign bit set takes five
		// bytes.
		rt = encodeVarint(Float.floatToRawIntBits(value));
		if (rt != 0)
			return rt;
		return rt;
	}

	public int putLong(int key, long value) {
		int rt = encodeDef(key, Type.VARLONG);
		if (rt != 0)
			return rt;
		rt = encodeVarlong(value);
		if (rt != 0)
			return rt;
		return rt;
	}

	public int putDouble(int key, double value) {
		int rt = encodeDef(key, Type.VARLONG);
		if (rt != 0)
			return rt;
		rt = encodeVarlong(Double.doubleToRawLongBits(value));
		if (rt != 0)
			return rt;
		return rt;
	}

	public int putString(int key, String value) {
		int rt = encodeDef(key, Type.LEN_BYTES);
		if (rt != 0)
			return rt;
		rt = encodeString(value);
		if (rt != 0)
			return rt;
		return rt;
	}

	public int putCalendar(int key, Calendar value) {
		int rt = encodeDef(key, Type.VARLONG);
		if (rt != 0)
			return rt;
		// Stored as epoch milliseconds under the VARLONG wire type, so getCalendar or getLong can
		// read it back.
		rt = encodeVarlong(value.getTimeInMillis());
		if (rt != 0)
			return rt;
		return rt;
	}

	public int putBuffer(int key, ByteBuffer value) {
		int rt = encodeDef(key, Type.LEN_BYTES);
		if (rt != 0)
			return rt;
		// posRef starts at the source's position; getBufferArray resets it to 0 for a direct
		// source, and the result is the offset passed to encodeLenBytes. Example: a heap source
		// with position 4 and limit 10 gives len 6 and copies array indexes 4 to 9. The source's
		// position and limit end unchanged.
		Ref<Integer> posRef = new Ref<>();
		posRef.value = value.position();
		int limit = value.limit();
		// number of bytes between position and limit
		int len = limit - posRef.value;
		byte[] array = getBufferArray(value, len, posRef);
		rt = encodeLenBytes(array, posRef.value, len);
		if (rt != 0)
			return rt;
		return rt;
	}

	// get
	public int getInt(Ref<Integer> keyRef, Ref<Integer> valueRef) {
		// Every getter consumes the tag before checking its wire type, so a mismatch returns -1
		// with the position already past the tag.
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.VARINT) {
			Log.logErr("getInt no match;type=" + typeRef.value);
			return -1;
		}
		return decodeVarint(valueRef);
	}

	public int getByte(Ref<Integer> keyRef, Ref<Byte> valueRef) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.VARINT) {
			Log.logErr("getInt no match;type=" + typeRef.value);
			return -1;
		}
		Ref<Integer> intRef = new Ref<>();
		rt = decodeVarint(intRef);
		if (rt != 0) {
			return rt;
		}
		// Narrowing keeps the low 8 bits, matching putByte, which sign-extends the byte to an int
		// before encoding.
		valueRef.value = intRef.value.byteValue();
		return rt;

	}

	public int getShort(Ref<Integer> keyRef, Ref<Short> valueRef) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.VARINT) {
			Log.logErr("getInt no match;type=" + typeRef.value);
			return -1;
		}

		Ref<Integer> intRef = new Ref<>();
		rt = decodeVarint(intRef);
		if (rt != 0) {
			return rt;
		}
		valueRef.value = intRef.value.shortValue();
		return rt;
	}

	public int getBoolean(Ref<Integer> keyRef, Ref<Boolean> valueRef) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.VARINT) {
			Log.logErr("getInt no match;type=" + typeRef.value);
			return -1;
		}
		Ref<Integer> intRef = new Ref<>();
		rt = decodeVarint(intRef);
		if (rt != 0) {
			return rt;
		}
		// Any nonzero value reads as true.
		valueRef.value = intRef.value != 0;
		return rt;

	}

	public int getFloat(Ref<Integer> keyRef, Ref<Float> valueRef) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.VARINT) {
			Log.logErr("getFloat no match;type=" + typeRef.value);
			return -1;
		}
		Ref<Integer> intRef = new Ref<>();
		rt = decodeVarint(intRef);
		if (rt != 0) {
			return rt;
		}
		valueRef.value = Float.intBitsToFloat(intRef.value);
		return rt;
	}

	public int getLong(Ref<Integer> keyRef, Ref<Long> valueRef) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.VARLONG) {
			Log.logErr("getLong no match;type=" + typeRef.value);
			return -1;
		}
		return decodeVarlong(valueRef);
	}

	public int getCalendar(Ref<Integer> keyRef, Calendar value) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.VARLONG) {
			Log.logErr("getLong no match;type=" + typeRef.value);
			return -1;
		}

		Ref<Long> valueRef = new Ref<>();
		rt = decodeVarlong(valueRef);
		if (rt != 0) {
			return rt;
		}
		// The decoded millis go into the caller's Calendar; it is left untouched when decoding
		// fails.
		value.setTimeInMillis(valueRef.value);
		return rt;
	}

	public int getDouble(Ref<Integer> keyRef, Ref<Double> valueRef) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.VARLONG) {
			Log.logErr("getInt no match;type=" + typeRef.value);
			return -1;
		}
		Ref<Long> longRef = new Ref<>();
		rt = decodeVarlong(longRef);
		if (rt != 0) {
			return rt;
		}
		valueRef.value = Double.longBitsToDouble(longRef.value);
		return rt;

	}

	public int getString(Ref<Integer> keyRef, Ref<String> valueRef) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.LEN_BYTES) {
			Log.logErr("getString no match;type=" + typeRef.value);
			return -1;
		}
		return decodeString(valueRef);
	}

	// clone
	public int getBuffer(Ref<Integer> keyRef, Ref<ByteBuffer> valueRef) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.LEN_BYTES) {
			Log.logErr("getBuffer no match;type=" + typeRef.value);
			return -1;
		}
		return decodeLenBytes(valueRef);
	}
	// ref clone
	public int getBufferRef(Ref<Integer> keyRef, Ref<ByteBuffer> valueRef) {
		Ref<Byte> typeRef = new Ref<>();
		int rt = decodeDef(keyRef, typeRef);
		if (rt != 0) {
			return rt;
		}
		if (typeRef.value != Type.LEN_BYTES) {
			Log.logErr("getBuffer no match;type=" + typeRef.value);
			return -1;
		}
		return decodeLenBytes(valueRef,true);
	}

	// ---------------------- help func ----------------------
	public int encodeDef(int key, byte type) {
		// Key 5 with LEN_BYTES (2) gives 42, one byte 0x2A. Only keys from 0 to 2^29 - 1 come back
		// unchanged from decodeDef, since the shift drops the top three bits.
		return encodeVarint(key << 3 | type);
	}

	public int encodeVarint(int value) {
		// Reserves the five bytes an int varint can need, then shrinks the limit to what was
		// written. Example: 300 is written as 0xAC 0x02, low seven bits first, with the high bit
		// marking that more bytes follow.
		int rt = setBufLimit(m_buf.position() + 5);
		if (rt != 0) {
			return rt;
		}
		byte b = 0;
		while (true) {
			b = (byte) (value & 0x7F);
			// The unsigned shift lets negative values end after five bytes instead of carrying
			// sign bits forever.
			value = value >>> 7;
			if (value == 0) {
				m_buf.put(b);
				return setBufLimit(m_buf.position());
			} else {
				b = (byte) (b | 0x80);
				m_buf.put(b);
			}
		}
	}

	public int encodeVarlong(long value) {
		// Ten bytes cover 64 bits at seven bits per byte.
		int rt = setBufLimit(m_buf.position() + 10);
		if (rt != 0) {
			return rt;
		}
		byte b = 0;
		while (true) {
			b = (byte) (value & 0x7F);
			value = value >>> 7;
			if (value == 0) {
				m_buf.put(b);
				return setBufLimit(m_buf.position());
			} else {
				b = (byte) (b | 0x80);
				m_buf.put(b);
			}
		}
	}

	public int encodeString(String value) {
		byte[] valueBytes = null;
		try {
			valueBytes = value.getBytes("utf-8");
		} catch (Exception exp) {
			Log.logErr(exp);
		}
		// If UTF-8 encoding fails, a zero length is written so the field still decodes as a
		// zero-length run.
		if (valueBytes == null) {
			// error
			return encodeVarint(0);
		}
		return encodeLenBytes(valueBytes, 0, valueBytes.length);
	}

	/**
	 * Length prefix first, then room for len more bytes, then the bytes; the limit ends exactly at
	 * the new data's end.
	 */
	public int encodeLenBytes(byte[] value, int start, int len) {
		int rt = encodeVarint(len);
		if (rt != 0) {
			return rt;
		}
		rt = setBufLimit(m_buf.position() + len);
		if (rt != 0) {
			return rt;
		}
		m_buf.put(value, start, len);
		return rt;
	}

	// ------------------ get ----------------------------
	public int decodeDef(Ref<Integer> key, Ref<Byte> type) {
		Ref<Integer> def = new Ref<>();
		int rt = decodeVarint(def);
		if (rt != 0) {
			return rt;
		}
		if (key != null) {
			// The unsigned shift recovers keys whose tag has the sign bit set.
			key.value = def.value >>> 3;
		}
		if (type != null) {
			type.value = (byte) (def.value & 0x07);
		}
		return rt;
	}

	public int decodeVarint(Ref<Integer> valueRef) {
		// -5 comes back when the position has reached the limit before any byte is read, which is
		// what callers hit at the end of the data.
		int rt = -5;
		if (m_buf.position() >= m_buf.limit()) {
			return rt;
		}
		if (valueRef != null) {
			valueRef.value = 0;
		}

		try {
			byte b = 0;
			for (int i = 0; i < 5; i++) {
				b = m_buf.get();
				if (valueRef != null) {
					valueRef.value |= (0x7F & b) << (7 * i);
				}
				// b is sign-extended to int, so b >>> 7 is zero only when the byte's high bit is
				// clear, marking the last byte.
				if (b >>> 7 == 0) {
					return 0;
				}
			}
		} catch (Exception exp) {
			Log.logErr(rt, exp, "decodeVarint err1.");
			return rt;
		}

		// end
		Log.logErr("decodeVarint err2.");
		return rt;
	}

	public int decodeVarlong(Ref<Long> valueRef) {
		int rt = -5;
		if (m_buf.position() >= m_buf.limit()) {
			Log.logErr(rt, "pos=%d;limit=%d", m_buf.position(), m_buf.limit());
			return rt;
		}
		if (valueRef != null) {
			valueRef.value = 0L;
		}

		try {
			byte b = 0;
			long l = 0;
			for (int i = 0; i < 10; i++) {
				b = m_buf.get();
				if (valueRef != null) {
					// Widening to long before shifting lets bytes after the fifth reach bits 35 to
					// 63, which an int shift would lose.
					l = (0x7F & b);
					valueRef.value |= l << (7 * i);
				}
				// end
				if (b >>> 7 == 0) {
					return 0;
				}
			}
		} catch (Exception exp) {
			Log.logErr(rt, exp, "decodeVarlong err1.");
			return rt;
		}

		// end
		Log.logErr(rt, "decodeVarlong err2.");
		return rt;
	}

	public int decodeString(Ref<String> valueRef) {
		Ref<Integer> len = new Ref<>();
		int rt = decodeVarint(len);
		if (rt != 0) {
			return rt;
		}
		// The length is checked against the bytes left before any copy, so a bad prefix returns -1
		// with the position just past the prefix.
		if (len.value < 0 || len.value > m_buf.remaining()) {
			Log.logErr("decodeString len err;len=" + len.value + ";remaining=" + m_buf.remaining());
			return -1;
		}
		try {
			if (valueRef != null) {
				Ref<Integer> posRef = new Ref<>();
				posRef.value = m_buf.position();
				byte[] array = getBufferArray(m_buf, len.value, posRef);
				// posRef.value is 0 for a direct buffer's fresh copy and the read position for a
				// heap buffer's backing array, so one call works for both.
				valueRef.value = new String(array, posRef.value, len.value, "utf-8");
			}
			// Advances past the string even when valueRef is null, so the field can be skipped.
			m_buf.position(m_buf.position() + len.value);
		} catch (Exception exp) {
			Log.logErr(exp, "decodeString err");
			return -1;
		}
		return 0;
	}

	public int decodeLenBytes(Ref<ByteBuffer> valueRef) {
		return decodeLenBytes(valueRef, false);
	}

	// if ref is true ref clone else clone
	public int decodeLenBytes(Ref<ByteBuffer> valueRef, boolean ref) {
		Ref<Integer> len = new Ref<>();
		int rt = decodeVarint(len);
		if (rt != 0) {
			return rt;
		}
		if (len.value < 0 || len.value > m_buf.remaining()) {
			Log.logErr("decodeLenBytes len err;len=" + len.value + ";remaining=" + m_buf.remaining());
			return -1;
		}
		try {
			if (valueRef != null) {
				if (ref) {
					// The duplicate shares content but has its own position and limit, set here to
					// the field's byte range; nothing is copied.
					valueRef.value = m_buf.duplicate();
					valueRef.value.position(m_buf.position());
					valueRef.value.limit(m_buf.position() + len.value);
				} else {
					valueRef.value = ByteBuffer.allocate(len.value);

					Ref<Integer> posRef = new Ref<>();
					posRef.value = m_buf.position();
					byte[] array = getBufferArray(m_buf, len.value, posRef);
					valueRef.value.put(array, posRef.value, len.value);
					// Rewound so the copy reads from index 0 up to its capacity, which equals len.
					valueRef.value.rewind();
				}
			}
			// Moves past the field in both modes and when valueRef is null, which
			// decodeIgnoreValue relies on to skip byte runs.
			m_buf.position(m_buf.position() + len.value);
		} catch (Exception exp) {
			Log.logErr(exp, "decodeLenBytes err");
			return -1;
		}
		return 0;
	}

	// end<group>
	public int decodeIgnoreValue(byte type) {
		int rt = -1;

		// Skips one value whose tag is already read. A group start reads tags one by one,
		// recursing into each value including nested groups, until its GROUP_END; running out of
		// data first returns the decodeDef error.
		switch (type) {
		case Type.VARINT:
			rt = decodeVarint(null);
			if (rt != 0) {
				Log.logErr(rt, "decodeIgnoreValue decodeVarint err");
				return rt;
			}
			return 0;
		case Type.VARLONG:
			rt = decodeVarlong(null);
			if (rt != 0) {
				Log.logErr(rt, "decodeIgnoreValue decodeVarlong err");
				return rt;
			}
			return 0;
		case Type.LEN_BYTES:
			rt = decodeLenBytes(null);
			if (rt != 0) {
				Log.logErr(rt, "decodeIgnoreValue decodeLenBytes err");
				return rt;
			}
			return 0;
		case Type.GROUP_BEG:
			// group
			do {
				Ref<Byte> typeRef = new Ref<>();
				rt = decodeDef(null, typeRef);
				if (rt != 0) {
					return rt;
				}
				if (typeRef.value == Type.GROUP_END) {
					return 0;
				}
				rt = decodeIgnoreValue(typeRef.value);
			} while (rt == 0);
			Log.logErr(rt, "decodeIgnoreValue decodeIgnoreValue err");
			return rt;
		case Type.GROUP_END:
			// A group end carries no payload, so nothing is consumed.
			return 0;
		}

		// unknown type
		rt = -5;
		Log.logErr(rt, "decodeIgnoreValue error unknown;type=" + type);
		return rt;
	}

	// ---------------------------- buffer ops --------------------------
	// write
	public int write(byte[] src) {
		// Grows as needed, copies src, then sets the limit back to the new end of data.
		int rt = setBufLimit(m_buf.position() + src.length);
		if (rt != 0) {
			return rt;
		}
		m_buf.put(src);
		return setBufLimit(m_buf.position());
	}

	public int write(ByteBuffer buf) {
		// Reserves buf.limit() bytes, never fewer than the bytes from buf's position to its limit
		// that put copies; put also moves buf's position to its limit.
		int rt = setBufLimit(m_buf.position() + buf.limit());
		if (rt != 0) {
			return rt;
		}
		m_buf.put(buf);
		return setBufLimit(m_buf.position());
	}

	// help
	public String toBinString() {
		// Converts bytes 0 to limit; for a heap buffer getBufferArray returns the whole backing
		// array and len bounds the conversion.
		int len = m_buf.limit();
		byte[] array = getBufferArray(m_buf);
		return Converter.bytes2bin(array, 0, len);
	}

	public String toHexString() {
		int len = m_buf.limit();
		byte[] array = getBufferArray(m_buf);
		return Converter.bytes2hex(array, 0, len);
	}

	public String toJsonString() {
		// ByteBuffer.toString reports class, position, limit and capacity, not content.
		return m_buf.toString();
	}

	// ---------------------- private ---------------------
	private int setBufLimit(int limit) {
		// Within capacity only the limit moves; position and data stay as they are.
		if (limit <= m_buf.capacity()) {
			m_buf.limit(limit);
			return 0;
		}
		// double
		try {
			int pos = m_buf.position();
			// New capacity is double the old, or the requested limit if larger: capacity 1024 with
			// a request for 1029 gives 2048, while a request for 3000 gives 3000.
			int size = (limit > m_buf.capacity() * 2) ? limit : m_buf.capacity() * 2;
			if (m_buf instanceof DirectBuffer) {
				ByteBuffer bufOld = m_buf;
				// The whole old capacity is copied, not just up to the position, so bytes past it
				// survive; the position is restored afterwards.
				bufOld.position(0);
				bufOld.limit(bufOld.capacity());

				// new
				m_buf = allocateDirectBuffer(size);
				m_buf.put(bufOld);
			} else {
				byte[] bufNew = new byte[size];
				byte[] bufOld = m_buf.array();
				for (int i = 0; i < bufOld.length; i++) {
					bufNew[i] = bufOld[i];
				}
				// The new buffer replaces m_buf, so a buffer or array handed to a constructor
				// stops receiving writes from here on.
				m_buf = ByteBuffer.wrap(bufNew);
			}

			m_buf.limit(limit);
			m_buf.position(pos);
			return 0;
		} catch (Exception exp) {
			Log.logErr(exp, "setBufLimit err");
			return -1;
		}
	}
}
