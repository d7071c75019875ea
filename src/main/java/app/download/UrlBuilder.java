/*
 * Builds a URL string from either a preset full URL or the scheme, host, path and port fields,
 * then appends URL-encoded query parameters. Only setFullUrl and addParam change state here.
 */
package app.download;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {
    private String scheme = "http";
    private String host;
    private int port = 80;
    private String path;
    private String fullUrl;
    private final Map<String, String> params = new HashMap<String, String>();

    /**
     * Encode an item
     * @param item the item to encode
     * @return the encoded item
     */
    public static String encode(String item) {
        // UTF-8 is always supported, so the empty-string fallback only guards the null left when
        // encoding throws.
        String encoded = null;
        try {
            encoded = URLEncoder.encode(item, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //should not happen
            e.printStackTrace();
        }
        return encoded != null ? encoded : "";
    }

    public UrlBuilder setFullUrl(String url) {
        this.fullUrl = url;
        return this;
    }

    public UrlBuilder addParam(String key, String value) {
        // Keys are unique, so adding a key again replaces its value. Parameters come out in
        // HashMap iteration order, not in the order they were added.
        params.put(key, value);
        return this;
    }

    public String build() {
        StringBuilder url = new StringBuilder();

        if (fullUrl != null) {
            url.append(fullUrl);
        } else {
            url.append(scheme)
                .append("://")
                .append(host)
                .append("/")
                .append(path);

            if (port != 80) {
                url.append(":").append(port);
            }
        }

        if (params.isEmpty() == false) {
            url.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                url.append(encode(entry.getKey())).append("=").append(encode(entry.getValue())).append("&");
            }
        }

        String result = url.toString();

        return result.replaceAll("&$", "");
    }

}
