// Stand-in for the portal's site: one request to the site stand-in (SiteServer), with its query and form fields.
package ru.pridelor.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Parses one HttpExchange into a lowercased host without its port, the path, the method and a
 * name-to-values map of fields, filled from the query and then from the body, which is read as
 * multipart or else as URL-encoded form. A multipart part with a filename goes to file, and a
 * later one replaces an earlier one. The me, type and code fields are left for the server to fill
 * while it handles the request.
 */
final class Req {
    final HttpExchange x;
    final String host, path, method;
    final Map<String, List<String>> fields = new LinkedHashMap<>();
    byte[] file;
    Row me;
    String type;
    int code = 200;

    Req(HttpExchange x) throws IOException {
        this.x = x;
        host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        path = x.getRequestURI().getPath();
        method = x.getRequestMethod();
        form(x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) multipart(body, ("--" + type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1")).getBytes(ISO_8859_1));
        else form(new String(body, UTF_8));
    }

    String p(String name) {
        List<String> v = fields.get(name);
        return v == null ? "" : v.get(0).trim();
    }

    List<String> all(String name) {
        return fields.getOrDefault(name, List.of());
    }

    int i(String name, int def) {
        try {
            return Integer.parseInt(p(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean post() {
        return "POST".equals(method);
    }

    String cookie(String name) {
        String h = x.getRequestHeaders().getFirst("Cookie");
        if (h != null) for (String c : h.split(";\\s*")) if (c.startsWith(name + "=")) return dec(c.substring(name.length() + 1));
        return null;
    }

    void header(String name, String value) {
        x.getResponseHeaders().add(name, value);
    }

    private void form(String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            add(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
        }
    }

    private void add(String name, String value) {
        fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void multipart(byte[] b, byte[] sep) {
        for (int at = find(b, sep, 0), next; at >= 0; at = next) {
            int start = at + sep.length + 2, head = find(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            next = find(b, sep, start);
            if (next < 0 || head < 0) return;
            String h = new String(b, start, head - start, UTF_8);
            byte[] data = Arrays.copyOfRange(b, head + 4, next - 2);
            if (h.contains("filename=")) file = data;
            else add(h.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1"), new String(data, UTF_8));
        }
    }

    private static int find(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
