// Part of the stand-in backend for tests and local runs (stands in for the app's web service).
// One request: its parameters (query and form body), language, session member, and the small helpers
// every answer uses (texts in the request's language, dates, lookups in the data).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Req {
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    final StandInServer server;
    final JSONObject data;
    final String method, path, rawQuery, cookie;
    final Map<String, String> params = new LinkedHashMap<>();
    final int messageId;
    final boolean zh;

    Req(StandInServer server, HttpExchange ex) throws IOException {
        this.server = server;
        this.data = server.data();
        method = ex.getRequestMethod();
        // from the raw target: the app sometimes joins base_url and "/x", and "//m/x.aspx" would parse as a host
        String target = ex.getRequestURI().toString();
        int q = target.indexOf('?');
        path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/").replaceFirst("^/", "").toLowerCase();
        rawQuery = q < 0 ? "" : target.substring(q + 1);
        parse(rawQuery);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
        String c = ex.getRequestHeaders().getFirst("Cookie");
        cookie = c == null ? null : sessionId(c);
        int id;
        try {
            id = Integer.parseInt(p("messageId"));
        } catch (NumberFormatException e) {
            id = 0;
        }
        messageId = id;
        zh = p("langId").toLowerCase().startsWith("zh");
    }

    private void parse(String s) {
        if (s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
            if (!k.isEmpty()) params.put(k, urlDecode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** "ASP.NET_SessionId=abc; path=/" (the whole Set-Cookie value sent back) gives "abc". */
    static String sessionId(String cookieHeader) {
        for (String part : cookieHeader.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equalsIgnoreCase("ASP.NET_SessionId")) return kv[1];
        }
        return null;
    }

    String logLine() {
        return method + " /" + path + (path.equals("appservice.aspx") ? " messageId=" + messageId : "") + " params=" + params.keySet();
    }

    /** A parameter's value; "" when it is missing or the app sent a null as "null". */
    String p(String name) {
        String v = params.get(name);
        return v == null || v.equals("null") ? "" : v;
    }

    /** A parameter passed through SecurityEncodeHelper by the app, decoded; "" when missing. */
    String dec(String name) {
        String v = p(name);
        if (v.isEmpty()) return "";
        String d = Codec.decode(v);
        return d == null ? v : d;
    }

    /** A parameter the caller URL-encoded before the form encoding did it again. */
    String twice(String name) {
        String v = p(name);
        return v.contains("%") ? urlDecode(v) : v;
    }

    int num(String name, int def) {
        try {
            return Integer.parseInt(p(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "English|中文" in the request's language; a text without "|" is the same in both. */
    String tr(String s) {
        int bar = s.indexOf('|');
        return bar < 0 ? s : zh ? s.substring(bar + 1) : s.substring(0, bar);
    }

    /** A link in the data: relative ones are on this server. */
    String url(String link) {
        return link.isEmpty() || link.startsWith("http") || link.startsWith("recruit:") ? link : server.base + link;
    }

    String img(String name) {
        return name.isEmpty() ? "" : server.base + "img/" + name + ".png";
    }

    /** The member whose session cookie came with the request, or null. */
    JSONObject member() throws JSONException {
        String email = cookie == null ? null : data.getJSONObject("sessions").optString(cookie, null);
        return email == null ? null : memberByEmail(email);
    }

    JSONObject memberByEmail(String email) throws JSONException {
        JSONArray ms = data.getJSONArray("members");
        for (int i = 0; i < ms.length(); i++)
            if (ms.getJSONObject(i).getString("Email").equalsIgnoreCase(email.trim())) return ms.getJSONObject(i);
        return null;
    }

    /** The item of data[list] whose key equals value, or null. */
    JSONObject find(String list, String key, String value) throws JSONException {
        return find(data.getJSONArray(list), key, value);
    }

    static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString(key).equals(value)) return a.getJSONObject(i);
        return null;
    }

    /** The name of a lookup entry (lookups.edu, .exp, ...), in the request's language. */
    String lookup(String list, String id) throws JSONException {
        JSONObject o = find(data.getJSONObject("lookups").getJSONArray(list), "Id", id);
        return o == null ? "" : tr(o.getString("n"));
    }

    /** [area, sub-area] for a sub-area id, or null. */
    JSONObject[] location(String subId) throws JSONException {
        JSONArray areas = data.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject sub = find(areas.getJSONObject(i).getJSONArray("sub"), "Id", subId);
            if (sub != null) return new JSONObject[]{areas.getJSONObject(i), sub};
        }
        return null;
    }

    static LocalDate date(String iso) {
        return LocalDate.parse(iso);
    }

    static String dmy(String iso) {
        return date(iso).format(DMY);
    }

    /** Parses dd-MM-yyyy; null when it is not such a date. */
    static LocalDate parseDmy(String s) {
        try {
            return LocalDate.parse(s.trim(), DMY);
        } catch (Exception e) {
            return null;
        }
    }

    /** A comma list, positions kept, one trailing comma ignored ("a,,b," gives [a, "", b]). */
    static String[] list(String s) {
        if (s.endsWith(",")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? new String[0] : s.split(",", -1);
    }

    /** The reply fields that tell the app whether its session is known (both spellings the app reads). */
    static JSONObject session(JSONObject reply, JSONObject member) throws JSONException {
        return reply.put("HasLoggedIn", member != null).put("HasLoginedIn", member != null);
    }
}
