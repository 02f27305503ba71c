package io.fendario.wallet.sdk.utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class StringUtils {

    /**
     * A string is valid when it is not null and holds more than white space.
     */
    public static boolean isValidString(String str) {
        return str != null && !str.trim().isEmpty();
    }

    /**
     * Encodes one query or path component, e.g. "a b/c" gives "a%20b%2Fc".
     */
    public static String encodeUrlString(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is not supported", e);
        }
    }

    /**
     * Appends the parameters to the URL's query string. A null or empty map leaves the URL as it
     * is. With encoded, names and values are taken as already encoded; otherwise they are encoded
     * here.
     */
    public static String appendQueryParameters(String url, Map<String, String> parameters, boolean encoded) {
        if (parameters == null || parameters.isEmpty()) {
            return url;
        }
        StringBuilder result = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            result.append(separator)
                    .append(encoded ? parameter.getKey() : encodeUrlString(parameter.getKey()))
                    .append('=')
                    .append(encoded ? parameter.getValue() : encodeUrlString(parameter.getValue()));
            separator = '&';
        }
        return result.toString();
    }

    /**
     * The URL without its query string and fragment, for log lines.
     */
    public static String getHostAndPath(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + uri.getEncodedPath();
    }
}
