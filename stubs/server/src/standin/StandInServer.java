// Part of the stand-in backend for tests and local runs: it stands in for the app's web service
// (AppService.aspx?messageId=N, AppVersion.aspx and the few web pages the app opens), answering from
// seed.json with real work on that data. This class holds the HTTP plumbing, the dispatch and the web pages.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    public static final int DEFAULT_PORT = 8921;

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject data;
    final String base;

    private StandInServer(int port) throws Exception {
        data = loadSeed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Binds 127.0.0.1:port (0 = any free port) on daemon threads, with freshly loaded seed data, and returns at once. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: cannot start on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The live data the server works on (seed.json after load); lock on it when changing it while requests run. */
    public JSONObject data() {
        return data;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stand-in server listening on " + s.base);
        new CountDownLatch(1).await();
    }

    /** seed.json with relative dates made absolute ("daysAgo" becomes "date", "daysFromNow" becomes "start"/"end")
     *  and member passwords replaced by their hash ("Pwd"). */
    private static JSONObject loadSeed() throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONObject seed = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            absoluteDates(seed, LocalDate.now());
            JSONArray members = seed.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                m.put("Pwd", Codec.sha1((String) m.remove("password")));
            }
            return seed;
        }
    }

    private static void absoluteDates(Object node, LocalDate today) throws JSONException {
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) absoluteDates(a.opt(i), today);
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (o.has("daysAgo")) o.put("date", today.minusDays(((Number) o.remove("daysAgo")).intValue()).toString());
            if (o.has("daysFromNow")) {
                LocalDate start = today.plusDays(((Number) o.remove("daysFromNow")).intValue());
                o.put("start", start.toString());
                o.put("end", start.plusDays(o.optInt("span", 1) - 1).toString());
            }
            for (Iterator<String> it = o.keys(); it.hasNext(); ) absoluteDates(o.opt(it.next()), today);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(this, ex);
            System.out.println(r.logLine());
            synchronized (data) {
                reply = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "text/plain", "stand-in server error: " + e);
        }
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        if (reply.cookie != null) ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply route(Req r) throws Exception {
        String p = r.path;
        if (p.equals("appservice.aspx")) return Reply.of(message(r));
        if (p.equals("appversion.aspx")) return Reply.of(Content.versionCheck(r));
        if (p.equals("jobseeker/rlinkz.aspx")) return rlinkz(r);
        if (p.equals("jobseeker/jobddetail.aspx")) return Reply.html(Jobs.webPage(r));
        if (p.startsWith("img/") && p.endsWith(".png")) return Reply.png(image(p.substring(4, p.length() - 4)));
        if (p.endsWith(".aspx")) return Reply.html(Content.page(r));
        return Reply.text(404, "text/plain", "not found: " + p);
    }

    /** AppService.aspx: one handler per messageId the app sends. */
    private Object message(Req r) throws Exception {
        switch (r.messageId) {
            case 39: case 40: return Reply.html(Content.termsOrPrivacy(r));
            case 101: return Content.landing(r);
            case 102: return Content.background(r);
            case 103: return Jobs.alertCounts(r);
            case 104: return Jobs.suggest(r);
            case 105: return Content.notifications(r);
            case 106: return Content.deviceToken(r);
            case 107: return Content.banners(r);
            case 108: return Content.feedback(r);
            case 110: return Jobs.listing(r);
            case 111: return Jobs.detail(r);
            case 112: return Jobs.history(r, "Applied");
            case 113: return Members.visitorApply(r);
            case 114: return Members.memberApply(r);
            case 115: return Jobs.history(r, "Saved");
            case 116: return Jobs.history(r, "Viewed");
            case 117: return Jobs.govLinks(r);
            case 118: return Jobs.companies(r);
            case 119: return Jobs.nearby(r);
            case 120: return Content.recruitmentDays(r);
            case 121: return Content.recruitmentDayDetail(r);
            case 122: return Content.recruitmentDayMap(r);
            case 130: return Content.salaryCheck(r);
            case 140: return Members.register(r);
            case 141: return Members.download(r);
            case 142: return Members.upload(r);
            case 143: return Members.deleteFile(r);
            case 145: return Members.login(r);
            case 146: return Members.logout(r);
            case 147: return Members.forgotPassword(r);
            case 148: return Members.personalDetail(r);
            case 149: return Members.onlineCoverLetter(r);
            case 150: return Members.saveCoverLetter(r);
            case 151: return Members.preview(r);
            case 152: return Jobs.clipboard(r);
            case 155: return Members.renameFile(r);
            case 160: return Content.issueArticles(r);
            case 161: return Content.article(r);
            case 162: return Content.issues(r);
            case 170: return Members.mobileResume(r);
            case 602: return Members.jobFairScan(r);
            default: return Reply.text(404, "text/plain", "unknown messageId " + r.messageId);
        }
    }

    /** Click tracking: records the click and redirects to what follows "url=" (the app appends it unencoded). */
    private Reply rlinkz(Req r) throws JSONException {
        int at = r.rawQuery.indexOf("url=");
        String target = at < 0 ? base : r.rawQuery.substring(at + 4);
        data.getJSONArray("clicks").put(new JSONObject().put("page", r.p("page")).put("section", r.p("section"))
                .put("item", r.p("item")).put("url", target).put("time", java.time.LocalDateTime.now().toString()));
        return Reply.redirect(target);
    }

    /** A small PNG of one colour picked from the name. */
    static byte[] image(String name) throws IOException {
        boolean wide = name.startsWith("banner") || name.startsWith("ad-");
        boolean tall = name.startsWith("crazy");
        BufferedImage img = new BufferedImage(wide ? 600 : tall ? 360 : 200, wide ? 200 : tall ? 640 : 200, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A reply other than JSON: raw text, HTML, a redirect or an image. */
    static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        String location, cookie;

        static Reply text(int status, String type, String text) {
            Reply r = new Reply();
            r.status = status;
            r.type = type;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply html(String html) {
            return text(200, "text/html; charset=utf-8", html);
        }

        static Reply redirect(String url) {
            Reply r = text(302, "text/plain", "");
            r.location = url;
            return r;
        }

        static Reply png(byte[] png) {
            Reply r = text(200, "image/png", "");
            r.body = png;
            return r;
        }

        /** JSON objects and arrays as application/json; a Reply as it is. */
        static Reply of(Object o) {
            return o instanceof Reply ? (Reply) o : text(200, "application/json; charset=utf-8", o.toString());
        }
    }
}
