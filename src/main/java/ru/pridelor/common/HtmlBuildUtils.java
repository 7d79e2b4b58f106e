package ru.pridelor.common;

public class HtmlBuildUtils {

    /**
     * The attribute for an &lt;a&gt; tag that calls method(params...) on the page's HTMLOUT
     * bridge, or "" (no link) when not enabled. Parameters are escaped as \\uXXXX wherever they
     * could end the string, the attribute or be read as URL escapes.
     */
    public static String getHtmlout(boolean enabled, String method, String... params) {
        if (!enabled) return "";
        StringBuilder sb = new StringBuilder("href=\"javascript:HTMLOUT.").append(method).append('(');
        for (int i = 0; i < params.length; i++) {
            sb.append(i > 0 ? ",'" : "'");
            for (char c : params[i].toCharArray()) {
                if (c < 0x20 || "\\'\"<>&%\u2028\u2029".indexOf(c) >= 0) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('\'');
        }
        return sb.append(")\"").toString();
    }
}
