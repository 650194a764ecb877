/*
 * Reads the whole exchange once, when constructed: the host without its port and lowercased, the
 * path, and the query, urlencoded or multipart values into params, with file parts into files. The
 * multipart reader stops at the first part that has no blank line or no following delimiter. send
 * or json then writes the one response and closes the exchange.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the back-end stand-in (see {@link BackEnd}): one request as the handlers see it — host,
 * path, the parameters of its query and of its form or multipart body (a later value of a name
 * wins), the uploaded files — and the ways to answer it.
 */
final class Req {
    /** One uploaded file of a multipart body. */
    static final class Part {
        final String fileName, contentType;
        final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final HttpExchange ex;
    final String method, host, path;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        URI uri = ex.getRequestURI();
        method = ex.getRequestMethod();
        // A proxied request carries the host in its absolute URI, a tunnelled one in "Host".
        String h = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        path = uri.getPath() == null ? "" : uri.getPath();
        decodeForm(uri.getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.ISO_8859_1));
        } else if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) decodeMultipart(body, m.group(1));
        }
    }

    String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    private void decodeForm(String s) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String name = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void decodeMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;        // past the delimiter and its CRLF (or "--")
            int headEnd = indexOf(body, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (next < 0) return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = find(head, "[;\\s]name=\"([^\"]*)\"");
            String fileName = find(head, "filename=\"([^\"]*)\"");
            if (fileName != null) {
                String ct = find(head, "(?i)content-type:\\s*([^\\r\\n]+)");
                files.put(name, new Part(fileName, ct == null ? "application/octet-stream" : ct.trim(), data));
            } else if (name != null) {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    void send(int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean none = bytes.length == 0 || "HEAD".equals(method);
        ex.sendResponseHeaders(code, none ? -1 : bytes.length);
        if (!none) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    void json(String json) throws IOException {
        send(200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
