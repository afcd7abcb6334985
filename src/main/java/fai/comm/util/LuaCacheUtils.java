/*
 * Builds a GET request that tells a remote cache endpoint to refresh one key, one item, or
 * everything for an upstream, and sends it through FaiUrlConnection. Each of the three convenience
 * methods picks a Type and fills only the matching parameter. updateToVps places optional extra
 * arguments first, then _type, _token and the one type-specific field.
 */
package fai.comm.util;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LuaCacheUtils {

    /**
     * toString gives the lowercase wire value sent as _type, for example Type.Item produces
     * "_type=item".
     */
    public enum Type {
        Key("key"),
        Item("item"),
        Global("global");

        private String name;

        Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static void updateKeyToVps(String url, String originKey) {
        updateToVps(url, Type.Key, originKey, null, null, null);
    }

    public static void updateItemToVps(String url, String item) {
        updateToVps(url, Type.Item, null, item, null, null);
    }

    public static void updateAllToVps(String url, String upstream) {
        updateToVps(url, Type.Global, null, null, upstream, null);
    }

    public static void updateToVps(String url, LuaCacheUtils.Type type, String originKey, String item, String upstream, Map<String, String> args) {
        StringBuilder sb = new StringBuilder();
        if (args != null && !args.isEmpty()) {
            for (Map.Entry<String, String> entry : args.entrySet()) {
                // Each pair ends with "&" so _type joins cleanly. For args {a: "x y"}, URLEncoder
                // produces "a=x+y&" before "_type=".
                sb.append(encode(entry.getKey())).append("=").append(encode(entry.getValue())).append("&");
            }
        }
        sb.append("_type=").append(type.toString());
        sb.append("&_token=TOKEN_PLACEHOLDER");
        // Only the field matching the type is sent; the other parameters are ignored even when
        // non-null.
        switch (type) {
            case Key:
                sb.append("&_key=").append(encode(originKey));
                break;
            case Item:
                sb.append("&_item=").append(encode(item));
                break;
            case Global:
                sb.append("&_upstream=").append(encode(upstream));
                break;
        }
        url += "?" + sb.toString();
        // The response body is not used, and only the GET method is requested with no proxy.
        FaiUrlConnection.getHttpContent(url, new FaiUrlConnection.SocketCallbackFai() {
            @Override
            public String getRequestMethod(HttpURLConnection uc) {
                return "GET";
            }

            @Override
            public Proxy getProxy() {
                return null;
            }
        });
    }

    // 按URL编码, 值里的&、=、#、空格不再拆断参数; null仍写成"null"
    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
