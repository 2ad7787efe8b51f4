// Part of the stand-in backend for tests and local runs (stands in for the app's web service).
// Start-up and content answers: version check, landing data (101/102), notifications (105), push tokens (106),
// banners (107), feedback (108), recruitment days (120-122), salary check (130), magazine (160-162),
// terms/privacy (39/40) and the plain web pages the app opens.
package standin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static builders of the answers, each reading the shared tree r.data; only recordDevice and
 * feedback write back into it, so device records and feedback entries are the only state one
 * request leaves for the next. Each text handed to r.tr here is written as English|Chinese.
 */
final class Content {
    private Content() {
    }

    /** AppVersion.aspx, from data.config.version. */
    static JSONObject versionCheck(Req r) throws JSONException {
        // getJSONObject throws JSONException when config or version is missing, so an incomplete
        // data file fails the request instead of answering with defaults.
        JSONObject v = r.data.getJSONObject("config").getJSONObject("version");
        return new JSONObject().put("IsValid", v.getBoolean("IsValid")).put("SystemMessage", v.getString("SystemMessage"))
                .put("MobileAppsModel", new JSONObject().put("AppsVersion", v.getString("AppsVersion")).put("Action", v.getString("Action")));
    }

    /**
     * A new object is built on every call, so a caller may add fields to it (background adds
     * SubList) without the change showing up in other lists.
     */
    static JSONObject all(Req r) throws JSONException {
        return new JSONObject().put("Id", "0").put("Value", r.tr("All|全部"));
    }

    /** A lookup list as [{Id, Value}], "All" (Id "0") first. */
    static JSONArray values(Req r, JSONArray list) throws JSONException {
        // The answer always holds list.length()+1 entries. A source item {Id, n} becomes {Id,
        // Value} with n translated, so a two-item source gives [All, item, item].
        JSONArray out = new JSONArray().put(all(r));
        for (int i = 0; i < list.length(); i++)
            out.put(new JSONObject().put("Id", list.getJSONObject(i).getString("Id")).put("Value", r.tr(list.getJSONObject(i).getString("n"))));
        return out;
    }

    /** 101: job categories with their functions, the full-screen banners and the summer-job switch. */
    static JSONObject landing(Req r) throws JSONException {
        // The category list and each category's function list both begin with an "All" entry of Id
        // "0". Two categories of three functions each give three categories, and each real
        // category carries four functions.
        JSONArray cats = new JSONArray().put(new JSONObject().put("Id", "0").put("Name", r.tr("All|全部")));
        JSONArray src = r.data.getJSONArray("categories");
        for (int i = 0; i < src.length(); i++) {
            JSONObject c = src.getJSONObject(i);
            JSONArray fns = new JSONArray().put(new JSONObject().put("Id", "0").put("Name", r.tr("All|全部")));
            for (int k = 0; k < c.getJSONArray("fns").length(); k++) {
                JSONObject f = c.getJSONArray("fns").getJSONObject(k);
                fns.put(new JSONObject().put("Id", f.getString("Id")).put("Name", r.tr(f.getString("n"))));
            }
            cats.put(new JSONObject().put("Id", c.getString("Id")).put("Name", r.tr(c.getString("n"))).put("JobFunctions", fns));
        }
        // The category list is wrapped twice under the same key. The full-screen banners are the
        // ones whose section is "Z".
        return new JSONObject().put("JobCategories", new JSONObject().put("JobCategories", cats))
                .put("CrazyBanners", new JSONObject().put("CrazyBanners", bannersFor(r, "Z")))
                .put("IsShowSummerJobIcon", r.data.getJSONObject("config").getString("IsShowSummerJobIcon"));
    }

    /** 102: the lookup lists of the search and form screens. */
    static JSONObject background(Req r) throws JSONException {
        JSONObject l = r.data.getJSONObject("lookups");
        // The "All" area gets an empty SubList so that every area entry has that key. districts
        // gathers the districts of all areas behind a single "All".
        JSONArray areas = new JSONArray().put(all(r).put("SubList", new JSONArray())), districts = new JSONArray().put(all(r));
        JSONArray src = r.data.getJSONArray("areas");
        for (int i = 0; i < src.length(); i++) {
            JSONArray subs = values(r, src.getJSONObject(i).getJSONArray("sub"));
            // values puts "All" at index 0, and removing it leaves only real districts, both in
            // each area's SubList and in the flat districts list.
            subs.remove(0);
            // The same JSONObject instances are placed in both the area's SubList and the flat
            // districts list.
            for (int k = 0; k < subs.length(); k++) districts.put(subs.get(k));
            areas.put(new JSONObject().put("Id", src.getJSONObject(i).getString("Id")).put("Value", r.tr(src.getJSONObject(i).getString("n"))).put("SubList", subs));
        }
        // Salary-check categories get no "All" entry, unlike the category list in landing.
        JSONArray salaryCats = new JSONArray(), cats = r.data.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++)
            salaryCats.put(new JSONObject().put("Id", cats.getJSONObject(i).getString("Id")).put("Name", r.tr(cats.getJSONObject(i).getString("n"))));
        JSONArray feedback = values(r, l.getJSONArray("feedback"));
        feedback.remove(0); // the feedback types have no "All"
        return new JSONObject()
                .put("educationLevelList", new JSONObject().put("EducationLevels", values(r, l.getJSONArray("edu"))))
                .put("yearOfExpList", new JSONObject().put("YearOfExps", values(r, l.getJSONArray("exp"))))
                .put("jobTypeList", new JSONObject().put("JobTypes", values(r, l.getJSONArray("type"))))
                .put("jobIndustryList", new JSONObject().put("JobIndsutrys", values(r, l.getJSONArray("ind"))))
                .put("feedbackTypeList", new JSONObject().put("FeedbackTypes", feedback))
                .put("locList", new JSONObject().put("Locations", districts))
                .put("areaList", new JSONObject().put("Areas", areas))
                .put("salaryCheckJobCategoryList", new JSONObject().put("SalaryCheckJobCategories", salaryCats));
    }

    /** The banners of one page section (A main, B job list, C articles, E job-list ads, Z full screen). */
    static JSONArray bannersFor(Req r, String page) throws JSONException {
        // Sections are matched case-insensitively. A banner without "target" gets "" through
        // optString.
        JSONArray out = new JSONArray(), src = r.data.getJSONArray("banners");
        for (int i = 0; i < src.length(); i++) {
            JSONObject b = src.getJSONObject(i);
            if (b.getString("page").equalsIgnoreCase(page))
                out.put(new JSONObject().put("Id", b.getString("Id")).put("ImageUrl", r.img(b.getString("img")))
                        .put("Link", r.url(b.getString("link"))).put("Target", b.optString("target")));
        }
        return out;
    }

    /** 107: the banners of AppPageId with the rotation time. */
    static JSONObject banners(Req r) throws JSONException {
        // AppPageId is passed through unchecked. A section that no banner carries gives Total 0
        // and an empty Banners array rather than an error.
        JSONArray b = bannersFor(r, r.p("AppPageId"));
        return new JSONObject().put("Total", b.length()).put("RotateIntervals", r.data.getJSONObject("config").getInt("RotateIntervals")).put("Banners", b);
    }

    /** Upserts the device named by the encoded deviceToken; false when there is none. */
    static boolean recordDevice(Req r) throws JSONException {
        // An empty decoded token means there is no device, and nothing is stored.
        String token = r.dec("deviceToken");
        if (token.isEmpty()) return false;
        // An existing entry is reused, so fields missing from this request keep their earlier
        // values. Only non-empty decoded fields overwrite.
        JSONObject d = r.data.getJSONObject("devices").optJSONObject(token);
        if (d == null) r.data.getJSONObject("devices").put(token, d = new JSONObject());
        for (String k : new String[]{"model", "systemVersion", "systemName", "operationSystem", "email", "appVersion"})
            if (!r.dec(k).isEmpty()) d.put(k, r.dec(k));
        // updated is rewritten on every call, as the server's local date-time in ISO form.
        d.put("updated", java.time.LocalDateTime.now().toString());
        return true;
    }

    /** 106: register the push token. */
    static JSONObject deviceToken(Req r) throws JSONException {
        // IsSuccess reports only whether a device token was present; the other fields play no part
        // in it.
        boolean ok = recordDevice(r);
        return new JSONObject().put("IsSuccess", ok).put("Message", ok ? "OK" : "No device token");
    }

    /** 105: the messages posted within NotificationDays before the device's first use, or after it; newest first. */
    static JSONObject notifications(Req r) throws JSONException {
        // The result is ignored, so messages are still returned when the request carries no device
        // token.
        recordDevice(r);
        LocalDate start;
        try {
            // Only the first ten characters of the twice-decoded value are parsed, so a value of
            // the form yyyy-MM-dd followed by a time keeps just its date. A value that is short,
            // null or not ISO falls back to today.
            start = LocalDate.parse(r.twice("startDatetime").trim().substring(0, 10));
        } catch (Exception e) {
            start = LocalDate.now();
        }
        // With NotificationDays 30, messages dated 30 days before start or later are kept,
        // including any dated after start.
        LocalDate from = start.minusDays(r.data.getJSONObject("config").getInt("NotificationDays"));
        List<JSONObject> list = new ArrayList<>();
        JSONArray src = r.data.getJSONArray("notifications");
        for (int i = 0; i < src.length(); i++)
            if (!Req.date(src.getJSONObject(i).getString("date")).isBefore(from)) list.add(src.getJSONObject(i));
        // The sort uses the raw date text in descending order. This gives newest first only while
        // the stored dates sort as text in time order, as ISO dates do.
        list.sort(Comparator.comparing((JSONObject n) -> n.optString("date")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject n : list) {
            JSONObject m = new JSONObject().put("Description", r.tr(n.getString("d"))).put("PostDate", Req.dmy(n.getString("date")))
                    .put("Url", r.url(n.optString("url")));
            // Page is copied only when the source message has it; otherwise the key is absent
            // rather than empty.
            if (n.has("page")) m.put("Page", n.getString("page"));
            out.put(m);
        }
        return new JSONObject().put("Messages", out);
    }

    /** 108: stores the feedback. The fragment URL-encodes detail and name before sending, the activity does not. */
    static JSONObject feedback(Req r) throws JSONException {
        // The key's presence alone selects decoding, so a request sending an empty appVersion is
        // still URL-decoded.
        boolean preEncoded = r.params.containsKey("appVersion");
        String detail = preEncoded ? Req.urlDecode(r.p("detail")) : r.p("detail");
        String name = preEncoded ? Req.urlDecode(r.p("name")) : r.p("name");
        // A detail that is empty or only whitespace is refused and nothing is stored. name, tel
        // and email are not checked.
        if (detail.trim().isEmpty()) return new JSONObject().put("IsValid", false).put("Message", r.tr("Please enter your feedback.|請輸入意見。"));
        // The entry is appended to r.data's feedback array, dated by the server's local date.
        r.data.getJSONArray("feedback").put(new JSONObject().put("type", r.p("type")).put("detail", detail).put("name", name)
                .put("tel", r.p("tel")).put("email", r.p("email")).put("system", r.p("system")).put("appVersion", r.p("appVersion"))
                .put("date", LocalDate.now().toString()));
        return new JSONObject().put("IsValid", true).put("Message", r.tr("Thank you for your feedback.|多謝你的意見。"));
    }

    static String companyName(Req r, String id) throws JSONException {
        // An unknown company id gives an empty name instead of a failure.
        JSONObject c = r.find("companies", "Id", id);
        return c == null ? "" : r.tr(c.getString("n"));
    }

    /** The OrderIds of every recruitment day of the same company. */
    static JSONArray sameCompany(Req r, JSONObject day) throws JSONException {
        // The given day is itself part of the result. Every row is scanned, so a page of n rows
        // costs n passes over all recruitment days.
        JSONArray out = new JSONArray(), src = r.data.getJSONArray("recruitmentDays");
        for (int i = 0; i < src.length(); i++)
            if (src.getJSONObject(i).getString("co").equals(day.getString("co"))) out.put(src.getJSONObject(i).getString("OrderId"));
        return out;
    }

    /** 120: the recruitment days of dt's month still running on dt (today when dt is empty), paged from page 0,
     *  with the month's event days. A day without an address has no Locations. */
    static JSONObject recruitmentDays(Req r) throws JSONException {
        String dt = r.p("dt").trim();
        // LocalDate.parse accepts only ISO yyyy-MM-dd; any other text throws
        // DateTimeParseException, which is not caught here. monthEnd is the last day of that
        // month.
        LocalDate day = dt.isEmpty() ? LocalDate.now() : LocalDate.parse(dt), monthEnd = day.withDayOfMonth(day.lengthOfMonth());
        List<JSONObject> found = new ArrayList<>();
        TreeSet<String> existing = new TreeSet<>();
        JSONArray src = r.data.getJSONArray("recruitmentDays");
        for (int i = 0; i < src.length(); i++) {
            JSONObject d = src.getJSONObject(i);
            LocalDate start = Req.date(d.getString("start")), end = Req.date(d.getString("end"));
            // A row is kept when it overlaps the span from day to monthEnd. With day on the 10th,
            // a row running from the 5th to the 12th is kept; a row ending on the 9th, or starting
            // next month, is not.
            if (!end.isBefore(day) && !start.isAfter(monthEnd)) found.add(d);
            // ExistingDay marks every date of day's month that any row covers, including rows that
            // ended before day and are not in found. The TreeSet drops repeats and orders the ISO
            // strings by date.
            for (LocalDate x = start; !x.isAfter(end); x = x.plusDays(1))
                if (x.getMonth() == day.getMonth() && x.getYear() == day.getYear()) existing.add(x.toString());
        }
        // Rows are sorted by their start text, which gives date order for ISO dates.
        found.sort(Comparator.comparing((JSONObject d) -> d.optString("start")));
        int size = r.data.getJSONObject("config").getInt("PageSize");
        JSONArray rows = new JSONArray();
        // The request's page 0 is passed to Jobs.page as 1. LogoSrc here is a bare file name under
        // ImageBasePath, while the detail answer passes its logo through r.img.
        for (JSONObject d : Jobs.page(found, r.num("page", 0) + 1, size))
            rows.put(new JSONObject().put("Company", companyName(r, d.getString("co"))).put("LogoSrc", "co-" + d.getString("co").toLowerCase() + ".png")
                    .put("OrderId", d.getString("OrderId")).put("OrderIdList", sameCompany(r, d))
                    .put("Locations", !d.has("addr") ? new JSONArray() : new JSONArray().put(new JSONObject().put("TimeInfo", d.getString("time"))
                            .put("StartDate", d.getString("start")).put("EndDate", d.getString("end")).put("MapAddress", r.tr(d.getString("addr"))))));
        // PageCount is the ceiling of Total/size, and at least 1. Zero rows give 1; 21 rows with
        // size 10 give (21+9)/10 = 3.
        return new JSONObject().put("Total", found.size()).put("PageCount", Math.max(1, (found.size() + size - 1) / size))
                .put("ImageBasePath", r.server.base + "img/").put("RecruitmentDays", rows).put("ExistingDay", new JSONArray(existing));
    }

    static List<JSONObject> orders(Req r) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        // Ids are trimmed and unknown ones skipped silently. Matches keep the order of the list.
        for (String id : Req.list(r.p("OrderIdList"))) {
            JSONObject d = r.find("recruitmentDays", "OrderId", id.trim());
            if (d != null) out.add(d);
        }
        return out;
    }

    static Object tels(JSONObject d) throws JSONException {
        // A day with no phone numbers answers JSON null rather than an empty array.
        return d.getJSONArray("tels").length() == 0 ? JSONObject.NULL : d.getJSONArray("tels");
    }

    /** 121: the company and the jobs behind the orders. */
    static JSONObject recruitmentDayDetail(Req r) throws JSONException {
        List<JSONObject> days = orders(r);
        // When no id of OrderIdList matches a recruitment day, the answer is IsValid false.
        if (days.isEmpty()) return new JSONObject().put("IsValid", false).put("Message", r.tr("The recruitment day is not found.|找不到招聘日。"));
        // The company, logo, e-mail, share link and advert all come from the first order. Jobs and
        // phone numbers are merged across all orders.
        JSONObject first = days.get(0);
        String name = companyName(r, first.getString("co"));
        JSONArray jobs = new JSONArray(), tels = new JSONArray();
        // A single set removes repeats of both job ids and phone numbers. The "tel" prefix keeps a
        // number apart from a job id, and the first occurrence keeps its place.
        TreeSet<String> seen = new TreeSet<>();
        for (JSONObject d : days) {
            for (int i = 0; i < d.getJSONArray("jobs").length(); i++) {
                JSONObject job = Jobs.job(r, d.getJSONArray("jobs").getString(i));
                // Job ids that Jobs.job cannot find are skipped.
                if (job != null && seen.add(job.getString("id")))
                    jobs.put(new JSONObject().put("JobOrder", job.getString("id")).put("JobTitle", Jobs.title(r, job)).put("ApplyMethod", Jobs.applyMethod(job)));
            }
            for (int i = 0; i < d.getJSONArray("tels").length(); i++) if (seen.add("tel" + d.getJSONArray("tels").getString(i))) tels.put(d.getJSONArray("tels").getString(i));
        }
        // MapCount counts every matched order, whether or not its jobs were repeats.
        return new JSONObject().put("IsValid", true).put("Message", "").put("CompanyName", name)
                .put("LogoSrc", r.img("co-" + first.getString("co").toLowerCase())).put("ReplyEmail", "hr." + first.getString("co").toLowerCase() + "@example.com")
                .put("ReplyTels", tels.length() == 0 ? JSONObject.NULL : tels).put("AdvImageSrc", r.img(first.optString("adv")))
                .put("TitleForShare", name + r.tr(" – Recruitment Day| – 招聘日")).put("UrlForShare", r.server.base + "m/RecruitmentDay.aspx?OrderId=" + first.getString("OrderId"))
                .put("MapCount", days.size()).put("Jobs", jobs);
    }

    /** 122: one map point per order (X latitude, Y longitude). */
    static JSONObject recruitmentDayMap(Req r) throws JSONException {
        JSONArray maps = new JSONArray();
        for (JSONObject d : orders(r)) {
            // The entry at index 1 of r.location's result supplies "ll"; its first value becomes X
            // (latitude) and its second Y (longitude).
            JSONArray ll = r.location(d.getString("loc"))[1].getJSONArray("ll");
            maps.put(new JSONObject().put("OrderId", d.getString("OrderId")).put("X", ll.getDouble(0)).put("Y", ll.getDouble(1))
                    .put("CompanyName", companyName(r, d.getString("co"))).put("Address", r.tr(d.getString("addr"))).put("Tels", tels(d)));
        }
        // IsValid is false only when no order matched.
        return new JSONObject().put("IsValid", maps.length() > 0).put("Message", maps.length() > 0 ? "" : r.tr("No map data.|沒有地圖資料。")).put("Maps", maps);
    }

    /** 130: per job function and pay basis, the salary range, experience and usual education of the category's jobs. */
    static JSONObject salaryCheck(Req r) throws JSONException {
        // An unknown category leaves cat null, so the loop is skipped and the answer is IsValid
        // false with count 0 and no items.
        String catId = r.p("salaryCheckJobCategory");
        JSONObject cat = r.find("categories", "Id", catId);
        JSONArray items = new JSONArray();
        int count = 0;
        for (int k = 0; cat != null && k < cat.getJSONArray("fns").length(); k++) {
            JSONObject fn = cat.getJSONArray("fns").getJSONObject(k);
            for (String basis : new String[]{"M", "H"}) {
                // sal is read as a basis letter followed by the minimum and maximum, separated by
                // single spaces. "M 12000 15000" counts as monthly with min 12000 and max 15000; H
                // is hourly.
                List<JSONObject> jobs = Jobs.sorted(r, j -> j.getString("fn").equals(fn.getString("Id")) && j.getString("sal").startsWith(basis));
                if (jobs.isEmpty()) continue;
                count += jobs.size();
                // min and max span all jobs of this function and basis. Functions or bases with no
                // jobs were skipped above, so neither bound is left at its start value.
                int min = Integer.MAX_VALUE, max = 0;
                TreeSet<String> exp = new TreeSet<>();
                Map<String, Integer> edu = new TreeMap<>();
                for (JSONObject j : jobs) {
                    String[] s = j.getString("sal").split(" ");
                    min = Math.min(min, Integer.parseInt(s[1]));
                    max = Math.max(max, Integer.parseInt(s[2]));
                    exp.add(j.getString("exp"));
                    edu.merge(j.getString("edu"), 1, Integer::sum);
                }
                // This picks the most frequent education. On a tie, Stream.max keeps the earlier
                // entry, which is the smallest key in TreeMap order. get() cannot fail because
                // jobs is not empty.
                String usualEdu = edu.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
                // %,d groups digits by the default locale; in an English locale 12000 and 15000
                // give "$12,000 - $15,000".
                String range = String.format("$%,d - $%,d", min, max);
                // exp is sorted as text. One value shows alone; several show the first and last
                // joined by " / ", each looked up through r.lookup.
                items.put(new JSONObject().put("JobTitle", r.tr(fn.getString("n")))
                        .put("WorkExp", r.lookup("exp", exp.first()) + (exp.size() > 1 ? " / " + r.lookup("exp", exp.last()) : "") + r.tr(" yrs|年"))
                        .put("Qualification", r.lookup("edu", usualEdu))
                        .put("SalaryRange", basis.equals("H") ? r.tr(range + " /hour|每小時 " + range) : r.tr(range + " /month|每月 " + range)));
            }
        }
        // count adds up the jobs of every function under both bases, and the remark formats it
        // into the translated template.
        return new JSONObject().put("IsValid", cat != null).put("SalaryCheckItems", items)
                .put("RemarkText", String.format(r.tr("Based on %d job ads in this category.|根據此類別 %d 個招聘廣告。"), count))
                .put("SourceImageFullLink", r.img("salary-source")).put("SourceImageFullLink2", "");
    }

    /**
     * An article image name gets ".png", while an empty name stays empty. The issue date is
     * written as dd/MM/yyyy.
     */
    static JSONObject issue(Req r, JSONObject src) throws JSONException {
        JSONArray articles = new JSONArray();
        for (int i = 0; i < src.getJSONArray("articles").length(); i++) {
            JSONObject a = src.getJSONArray("articles").getJSONObject(i);
            articles.put(new JSONObject().put("Id", a.getInt("Id")).put("Title", r.tr(a.getString("t"))).put("Category", r.tr(a.getString("cat")))
                    .put("ImageUrl", a.getString("img").isEmpty() ? "" : a.getString("img") + ".png"));
        }
        return new JSONObject().put("IssueNo", src.getInt("no")).put("IssueDate", Req.date(src.getString("date")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                .put("CoverImageUrl", r.img(src.getString("cover"))).put("ArticleImageBasePath", r.server.base + "img/").put("Articles", articles);
    }

    /** 162: the magazine issues, newest first, each with its articles (a top-level array). */
    static JSONArray issues(Req r) throws JSONException {
        // The issues are copied into a list before sorting, so the order in r.data is left
        // unchanged; newest first holds for ISO dates.
        List<JSONObject> src = new ArrayList<>();
        for (int i = 0; i < r.data.getJSONArray("issues").length(); i++) src.add(r.data.getJSONArray("issues").getJSONObject(i));
        src.sort(Comparator.comparing((JSONObject o) -> o.optString("date")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject o : src) out.put(issue(r, o));
        return out;
    }

    /** 160: one issue (IssueNo) with its articles; the app defines this message but does not send it. */
    static JSONObject issueArticles(Req r) throws JSONException {
        // An unknown issueNo answers only an empty Articles array, with no IssueNo or dates.
        JSONObject src = r.find("issues", "no", r.p("issueNo"));
        return src == null ? new JSONObject().put("Articles", new JSONArray()) : issue(r, src);
    }

    /** 161: one article's HTML and images. */
    static JSONObject article(Req r) throws JSONException {
        JSONArray issues = r.data.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            // Every issue is searched in turn and the first matching article wins. Its IssueDate
            // comes from the issue that holds it.
            JSONObject a = Req.find(issues.getJSONObject(i).getJSONArray("articles"), "Id", r.p("articleId"));
            if (a == null) continue;
            JSONArray images = new JSONArray();
            if (!a.getString("img").isEmpty()) images.put(new JSONObject().put("Description", r.tr(a.getString("t"))).put("ImageUrl", a.getString("img") + ".png"));
            // The whole translated body is wrapped in one paragraph for Content, while
            // ContentForShare carries the translated body without markup.
            return new JSONObject().put("Content", "<p>" + r.tr(a.getString("body")) + "</p>").put("ImageBasePath", r.server.base + "img/")
                    .put("Images", images).put("UrlForShare", r.server.base + "m/Article.aspx?articleId=" + a.getInt("Id"))
                    .put("TitleForShare", r.tr(a.getString("t"))).put("ContentForShare", r.tr(a.getString("body")))
                    .put("IssueDate", Req.date(issues.getJSONObject(i).getString("date")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        }
        // When no article matches, the answer holds empty Content and Images and no share fields.
        return new JSONObject().put("Content", "").put("ImageBasePath", "").put("Images", new JSONArray());
    }

    static String html(Req r, String title, String body) {
        // The title appears both as the document title and as the heading, and lang follows r.zh.
        return "<!DOCTYPE html><html lang=\"" + (r.zh ? "zh-HK" : "en") + "\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** 39/40 (opened in the web view through rlinkz): terms of use and privacy statement. */
    static String termsOrPrivacy(Req r) {
        // messageId 39 gives the terms; any other id reaching here gives the privacy statement.
        return r.messageId == 39
                ? html(r, r.tr("Terms and Conditions|使用條款"), r.tr("<p>Job ads are provided by employers. Apply only to jobs you are interested in.</p>"
                + "<p>Do not upload files that are not your own résumé or cover letter.</p>|<p>招聘廣告由僱主提供。請只申請你有興趣的職位。</p><p>請勿上載非你本人履歷或求職信的檔案。</p>"))
                : html(r, r.tr("Privacy Statement|私隱政策"), r.tr("<p>Your personal data is used only to process your job applications and account.</p>"
                + "<p>You may ask to see or correct your data at any time.</p>|<p>你的個人資料只用於處理求職申請及帳戶。</p><p>你可隨時要求查閱或更正你的資料。</p>"));
    }

    /** The other web pages the app opens (About, Greater Bay Area, government application form, shared links). */
    static String page(Req r) throws JSONException {
        // Paths are compared exactly and case-sensitively against these lower-case strings.
        switch (r.path) {
            case "m/aboutrecruit.aspx":
                return html(r, r.tr("About us|關於我們"), r.tr("<p>A job board for Hong Kong job seekers.</p>|<p>為香港求職者而設的招聘平台。</p>"));
            case "activity/greaterbayareasupplement.aspx":
                return html(r, r.tr("Greater Bay Area|大灣區"), r.tr("<p>Jobs and careers across the Greater Bay Area.</p>|<p>大灣區的職位與發展機會。</p>"));
            case "m/governmentjobapply.aspx":
                JSONObject job = Jobs.job(r, r.p("jobOrder"));
                // An unknown jobOrder gives the form's heading with an empty body.
                return html(r, r.tr("Application form|申請表格"), job == null ? "" : "<p>" + Jobs.title(r, job) + " – " + Jobs.company(r, job) + "</p>");
            default:
                // Any other path answers a page titled with the path, listing the request's
                // parameter names.
                return html(r, r.path, "<p>" + r.params.keySet() + "</p>");
        }
    }
}
