package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One request to the backend replacement, from HTTP or from a batch entry: method, path segments,
 * query parameters and the body as the app sent it (JSON of JsonObjectRequest, form parameters of
 * a StringRequest's getParams, or multipart/form-data of the file uploads).
 */
final class Req {
    String method;
    List<String> segs = new ArrayList<>();
    Map<String, String> query = new LinkedHashMap<>();
    /** Map for JSON objects and forms, List for JSON arrays. */
    Object body = new LinkedHashMap<String, Object>();
    /** Header names in lower case. */
    Map<String, String> headers = new LinkedHashMap<>();
    /** "http://host:port/" as the client addressed us, for the links of uploaded files. */
    String origin;
    List<Upload> uploads = new ArrayList<>();

    static final class Upload {
        String field, filename, mime;
        byte[] bytes;
    }

    /** url may be absolute ("http://h:p/skills?x=1"), rooted ("/skills") or relative ("skills/"). */
    static Req of(String method, String url, String origin) {
        Req q = new Req();
        q.method = method.toUpperCase(Locale.ROOT);
        q.origin = origin;
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int slash = url.indexOf('/', scheme + 3);
            url = slash < 0 ? "" : url.substring(slash);
        }
        int qm = url.indexOf('?');
        String path = qm < 0 ? url : url.substring(0, qm);
        if (qm >= 0) q.query.putAll(form(url.substring(qm + 1)));
        for (String s : path.split("/"))
            if (!s.isEmpty()) q.segs.add(decode(s));
        return q;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> fields() {
        return body instanceof Map ? (Map<String, Object>) body : new LinkedHashMap<>();
    }

    String field(String name) {
        Object v = fields().get(name);
        return v == null ? null : String.valueOf(v);
    }

    void parseBody(byte[] bytes, String contentType) {
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/form-data")) {
            body = multipart(bytes, contentType.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim());
            return;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.isBlank()) return;
        if (ct.contains("x-www-form-urlencoded")) {
            body = new LinkedHashMap<String, Object>(form(text));
            return;
        }
        body = json(text);
    }

    /** JSON text as maps, lists, Long, Double, String, Boolean; anything else as {"raw": text}. */
    static Object json(String text) {
        try {
            Object v = java(JsonParser.parseString(text));
            if (v instanceof Map || v instanceof List) return v;
        } catch (RuntimeException ignored) {
            // not JSON: kept as raw text below
        }
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("raw", text);
        return raw;
    }

    private static Object java(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(x -> m.put(x.getKey(), java(x.getValue())));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> l.add(java(x)));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            BigDecimal d = p.getAsBigDecimal();
            try {
                return d.longValueExact();
            } catch (ArithmeticException notWhole) {
                return d.doubleValue();
            }
        }
        return p.getAsString();
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException bad) {
            return s;
        }
    }

    /** Text parts become fields; parts with a filename become uploads. */
    private Map<String, Object> multipart(byte[] bytes, String boundary) {
        Map<String, Object> fields = new LinkedHashMap<>();
        String all = new String(bytes, StandardCharsets.ISO_8859_1); // one char per byte
        String sep = "--" + boundary;
        int at = all.indexOf(sep);
        while (at >= 0) {
            int start = at + sep.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf(sep, start);
            if (next < 0) break;
            String part = all.substring(start, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String head = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = attr(head, "name"), filename = attr(head, "filename");
                if (filename != null) {
                    Upload u = new Upload();
                    u.field = name;
                    u.filename = filename;
                    u.mime = "application/octet-stream";
                    for (String line : head.split("\r\n"))
                        if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) u.mime = line.substring(13).trim();
                    u.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                    uploads.add(u);
                } else if (name != null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
        return fields;
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        int to = head.indexOf('"', from);
        return to < 0 ? null : head.substring(from, to);
    }
}
