// Part of the stand-in backend for tests and local runs (stands in for the app's web service).
// Find-jobs answers: search and paging (110), detail (111), history lists (112/115/116), saved jobs (152),
// job-alert counts (103), keyword suggestions (104), government links (117), companies (118), jobs nearby (119).
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Jobs {
    private Jobs() {
    }

    /** A filter on jobs that may read the data (whose reads throw the checked JSONException). */
    interface Test {
        boolean test(JSONObject job) throws JSONException;
    }

    static JSONObject job(Req r, String id) throws JSONException {
        return r.find("jobs", "id", id.trim());
    }

    static String company(Req r, JSONObject job) throws JSONException {
        JSONObject c = r.find("companies", "Id", job.getString("co"));
        return c == null ? "" : r.tr(c.getString("n"));
    }

    static String title(Req r, JSONObject job) throws JSONException {
        return r.tr(job.getString("t"));
    }

    /** Jobs stay open 30 days after posting; "E" (expired) after that, else the stored apply method. */
    static String applyMethod(JSONObject job) throws JSONException {
        return Req.date(job.getString("date")).plusDays(30).isBefore(LocalDate.now()) ? "E" : job.optString("am");
    }

    static boolean applied(JSONObject member, String jobOrder) throws JSONException {
        return member != null && Req.find(member.getJSONArray("applied"), "JobOrder", jobOrder) != null;
    }

    /** "M 25000 35000" gives "$25,000 - $35,000 /month". */
    static String salary(Req r, JSONObject job) throws JSONException {
        String[] s = job.getString("sal").split(" ");
        String range = String.format("$%,d - $%,d", Integer.parseInt(s[1]), Integer.parseInt(s[2]));
        return s[0].equals("H") ? r.tr(range + " /hour|每小時 " + range) : r.tr(range + " /month|每月 " + range);
    }

    static String exp(Req r, JSONObject job) throws JSONException {
        String years = r.lookup("exp", job.getString("exp"));
        return r.zh ? years + "年經驗" : years + " yrs exp";
    }

    static String locationName(Req r, JSONObject job) throws JSONException {
        JSONObject[] loc = r.location(job.getString("loc"));
        return loc == null ? "" : r.tr(loc[1].getString("n"));
    }

    /** The row the job lists read (JobSectionListFragment, JobListAdapter, JobViewedFragment). */
    static JSONObject row(Req r, JSONObject job, JSONObject member) throws JSONException {
        String id = job.getString("id");
        return new JSONObject().put("JobOrder", id).put("Type", "Job").put("Title", title(r, job))
                .put("Company", company(r, job)).put("Exp", exp(r, job)).put("EduLvl", r.lookup("edu", job.getString("edu")))
                .put("Location", locationName(r, job)).put("PostDate", Req.dmy(job.getString("date")))
                .put("ApplyMethod", applyMethod(job)).put("Salary", salary(r, job))
                .put("IsApplied", String.valueOf(applied(member, id)));
    }

    /** All the words a keyword search looks at: title, company and category/function names, both languages. */
    static String text(Req r, JSONObject job, boolean titleOnly) throws JSONException {
        StringBuilder sb = new StringBuilder(job.getString("t"));
        if (!titleOnly) {
            JSONObject cat = r.find("categories", "Id", job.getString("cat"));
            JSONObject fn = cat == null ? null : Req.find(cat.getJSONArray("fns"), "Id", job.getString("fn"));
            JSONObject co = r.find("companies", "Id", job.getString("co"));
            sb.append('|').append(cat == null ? "" : cat.getString("n")).append('|').append(fn == null ? "" : fn.getString("n"))
                    .append('|').append(co == null ? "" : co.getString("n"));
        }
        return sb.toString().toLowerCase();
    }

    static boolean keywordMatches(Req r, JSONObject job, String keyword, boolean titleOnly) throws JSONException {
        String text = text(r, job, titleOnly);
        for (String word : keyword.toLowerCase().trim().split("\\s+"))
            if (!text.contains(word)) return false;
        return true;
    }

    static boolean given(String id) {
        return !id.isEmpty() && !id.equals("0");
    }

    /** Whether the job's location is one of the ids (sub-areas or whole areas). */
    static boolean inLocations(Req r, JSONObject job, String ids) throws JSONException {
        JSONObject[] loc = r.location(job.getString("loc"));
        for (String id : Req.list(ids))
            if (loc != null && (id.equals(loc[0].getString("Id")) || id.equals(loc[1].getString("Id")))) return true;
        return false;
    }

    /** Latitude and longitude: the sub-area's centre moved by up to about 500 m, fixed per job. */
    static double[] latLng(Req r, JSONObject job) throws JSONException {
        JSONObject[] loc = r.location(job.getString("loc"));
        JSONArray ll = loc[1].getJSONArray("ll");
        int h = job.getString("id").hashCode();
        return new double[]{ll.getDouble(0) + (Math.floorMod(h, 100) - 50) * 0.0001, ll.getDouble(1) + (Math.floorMod(h * 31, 100) - 50) * 0.0001};
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double parse(String s) {
        return Double.parseDouble(s.replace(",", "").trim());
    }

    /** The 110 search: every filter the app sends; the rest (jobCategorisation, positionLvl) are not in the data. */
    static boolean matches(Req r, JSONObject job) throws JSONException {
        String keyword = r.p("keyword").trim();
        if (!keyword.isEmpty() && !keywordMatches(r, job, keyword, r.p("searchType").equals("B"))) return false;
        if (given(r.p("jobCatId")) && !job.getString("cat").equals(r.p("jobCatId"))) return false;
        if (given(r.p("jobFuncId")) && !job.getString("fn").equals(r.p("jobFuncId"))) return false;
        if (!r.p("location").isEmpty() && !inLocations(r, job, r.p("location"))) return false;
        if (given(r.p("eduLvl")) && !job.getString("edu").equals(r.p("eduLvl"))) return false;
        if (given(r.p("yrOfExp")) && !job.getString("exp").equals(r.p("yrOfExp"))) return false;
        if (given(r.p("jobIndsId")) && !job.getString("ind").equals(r.p("jobIndsId"))) return false;
        if (given(r.p("empTerm")) && !job.getString("ty").equals(r.p("empTerm"))) return false;
        if (!r.p("employerId").isEmpty() && !job.getString("co").equalsIgnoreCase(r.p("employerId"))) return false;
        if (!r.p("jobSalFrom").isEmpty() && !r.p("jobSalTo").isEmpty()) {
            String[] s = job.getString("sal").split(" ");
            if (!s[0].equals(r.p("jobSalType").isEmpty() ? "M" : r.p("jobSalType"))) return false;
            if (parse(s[2]) < parse(r.p("jobSalFrom")) || parse(s[1]) > parse(r.p("jobSalTo"))) return false;
        }
        if (!r.p("lat").isEmpty() && !r.p("lng").isEmpty()) {
            double[] ll = latLng(r, job);
            if (km(ll[0], ll[1], parse(r.p("lat")), parse(r.p("lng"))) > r.data.getJSONObject("config").getDouble("NearbyKm")) return false;
        }
        return true;
    }

    /** Newest first, then by job order. */
    static List<JSONObject> sorted(Req r, Test filter) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray jobs = r.data.getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) if (filter.test(jobs.getJSONObject(i))) out.add(jobs.getJSONObject(i));
        out.sort(Comparator.comparing((JSONObject j) -> j.optString("date")).thenComparing(j -> j.optString("id")).reversed());
        return out;
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), Math.max(0, page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** 110: filtered, newest first, paged by PageSize; with v=2 an ad row (Type "Ad") after every AdEvery jobs. */
    static JSONObject listing(Req r) throws JSONException {
        JSONObject config = r.data.getJSONObject("config"), member = r.member();
        int size = config.getInt("PageSize"), page = Math.max(1, r.num("page", 1)), every = config.getInt("AdEvery");
        List<JSONObject> found = sorted(r, j -> matches(r, j));
        JSONArray ads = Content.bannersFor(r, "E"), rows = new JSONArray();
        List<JSONObject> shown = page(found, page, size);
        for (int i = 0; i < shown.size(); i++) {
            rows.put(row(r, shown.get(i), member));
            if (r.num("v", 1) >= 2 && ads.length() > 0 && (i + 1) % every == 0) {
                JSONObject ad = ads.getJSONObject(((page - 1) * size / every + i / every) % ads.length());
                rows.put(new JSONObject().put("Type", "Ad").put("JobOrder", "").put("Title", "").put("Company", "").put("Exp", "")
                        .put("EduLvl", "").put("Location", "").put("PostDate", "").put("ApplyMethod", "").put("Id", ad.getString("Id"))
                        .put("AdImgURL", ad.getString("ImageUrl")).put("AdImgWidth", 600).put("AdImgHeight", 200)
                        .put("AdLink", ad.getString("Link")));
            }
        }
        JSONObject cat = r.find("categories", "Id", r.p("jobCatId"));
        return new JSONObject().put("IsValid", true).put("PageSize", size).put("Total", found.size()).put("Jobs", rows)
                .put("JobHeaderText", cat != null ? r.tr(cat.getString("n")) : r.tr("Search Result|搜尋結果"));
    }

    /** 111: the whole job. The list screens read only CategoryList; the other keys are for the detail screen. */
    static JSONObject detail(Req r) throws JSONException {
        JSONObject job = job(r, r.p("jobOrder")), member = r.member();
        if (job == null) return new JSONObject().put("IsValid", false).put("Message", r.tr("The job is no longer available.|此職位已不存在。"));
        String id = job.getString("id");
        JSONObject cat = r.find("categories", "Id", job.getString("cat"));
        JSONObject fn = Req.find(cat.getJSONArray("fns"), "Id", job.getString("fn"));
        JSONObject[] loc = r.location(job.getString("loc"));
        double[] ll = latLng(r, job);
        JSONObject d = row(r, job, member).put("IsValid", true).put("Message", "")
                .put("CategoryList", new JSONArray().put(job.getString("cat"))).put("JobCategory", r.tr(cat.getString("n")))
                .put("JobFunction", fn == null ? "" : r.tr(fn.getString("n"))).put("Industry", r.lookup("ind", job.getString("ind")))
                .put("EmploymentTerm", r.lookup("type", job.getString("ty"))).put("Area", r.tr(loc[0].getString("n")))
                .put("EmployerID", job.getString("co")).put("CompanyLogoURL", r.img("co-" + job.getString("co").toLowerCase()))
                .put("ExpiryDate", Req.date(job.getString("date")).plusDays(30).format(Req.DMY))
                .put("Latitude", ll[0]).put("Longitude", ll[1])
                .put("IsSaved", member != null && Req.find(member.getJSONArray("saved"), "JobOrder", id) != null)
                .put("ShareUrl", r.server.base + "jobseeker/jobdDetail.aspx?jobOrder=" + id).put("ShareTitle", title(r, job));
        return d.put("Description", description(r, d));
    }

    static String description(Req r, JSONObject d) throws JSONException {
        return r.zh
                ? "<p><b>" + d.getString("Title") + "</b> – " + d.getString("Company") + "（" + d.getString("Location") + "）</p><p>"
                + d.getString("EmploymentTerm") + "，" + d.getString("EduLvl") + "，" + d.getString("Exp") + "。</p><p>薪酬：" + d.getString("Salary") + "</p>"
                : "<p><b>" + d.getString("Title") + "</b> at " + d.getString("Company") + " (" + d.getString("Location") + ")</p><p>"
                + d.getString("EmploymentTerm") + ", " + d.getString("EduLvl") + ", " + d.getString("Exp") + ".</p><p>Salary: " + d.getString("Salary") + "</p>";
    }

    /** jobseeker/jobdDetail.aspx: the shared job link as a web page. */
    static String webPage(Req r) throws JSONException {
        JSONObject job = job(r, r.p("jobOrder"));
        if (job == null) return Content.html(r, r.tr("Job not found|找不到職位"), "");
        JSONObject d = detail(r);
        return Content.html(r, d.getString("Title"), d.getString("Description"));
    }

    /** 112/115/116. The device sends its lists (job orders and dd-MM-yyyy dates); without lists a member gets their own. */
    static JSONObject history(Req r, String kind) throws JSONException {
        String dateKey = kind.equals("Applied") ? "AppliedDate" : kind.equals("Saved") ? "ClipDate" : "ViewedDate";
        String[] ids = Req.list(r.p(kind + "JobOrderList")), dates = Req.list(r.p(kind + "JobDateList"));
        JSONObject member = r.member();
        JSONObject reply = Req.session(new JSONObject().put("IsValid", true).put("Message", ""), member);
        JSONArray own = member == null || ids.length > 0 || kind.equals("Viewed") ? null : member.getJSONArray(kind.equals("Applied") ? "applied" : "saved");
        if (ids.length == 0 && own == null && !kind.equals("Viewed"))
            return reply.put("IsValid", false).put("Message", r.tr("Please log in again.|請重新登入。")).put("Jobs", new JSONArray());
        JSONArray rows = new JSONArray();
        int n = own != null ? own.length() : ids.length;
        for (int i = 0; i < n; i++) {
            JSONObject job = job(r, own != null ? own.getJSONObject(i).getString("JobOrder") : ids[i]);
            if (job == null) continue;
            String date = own != null ? Req.dmy(own.getJSONObject(i).getString("date")) : i < dates.length ? dates[i] : "";
            rows.put(row(r, job, member).put(dateKey, date));
        }
        return reply.put("Jobs", rows);
    }

    /** 152: save (S) or remove (R) a job on the member's clipboard. */
    static JSONObject clipboard(Req r) throws JSONException {
        JSONObject member = r.member();
        JSONObject reply = Req.session(new JSONObject(), member);
        if (member == null) return reply.put("IsSuccess", false).put("Message", r.tr("Please log in again.|請重新登入。"));
        String id = r.p("jobOrder");
        if (job(r, id) == null) return reply.put("IsSuccess", false).put("Message", r.tr("The job is no longer available.|此職位已不存在。"));
        JSONArray saved = member.getJSONArray("saved");
        for (int i = saved.length() - 1; i >= 0; i--) if (saved.getJSONObject(i).getString("JobOrder").equals(id)) saved.remove(i);
        if (r.p("action").equals("S")) saved.put(new JSONObject().put("JobOrder", id).put("date", LocalDate.now().toString()));
        return reply.put("IsSuccess", true).put("Message", r.p("action").equals("S") ? r.tr("Saved|已儲存") : r.tr("Removed|已移除"));
    }

    /** 103: per alert, the jobs matching its keyword and category (or location, part-time) posted since its time. */
    static JSONObject alertCounts(Req r) throws JSONException {
        boolean twice = r.p("JobAlertUpdateDatetime").contains("%"); // JobAlertFragment URL-encodes before sending
        String[] times = Req.list(twice ? r.twice("JobAlertUpdateDatetime") : r.p("JobAlertUpdateDatetime"));
        String[] words = Req.list(twice ? Req.urlDecode(r.p("jobAlertKeywordList")) : r.p("jobAlertKeywordList"));
        boolean byLocation = r.params.containsKey("jobAlertLocationIdList");
        String[] ids = Req.list(r.p(byLocation ? "jobAlertLocationIdList" : "jobAlertCategoryIdList"));
        JSONArray counts = new JSONArray();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // one count per alert: a time never set comes as "null" or "" and may leave its list short
        for (int i = 0; i < Math.max(times.length, Math.max(words.length, ids.length)); i++) {
            LocalDateTime since;
            try {
                since = LocalDateTime.parse(times[i].trim(), f);
            } catch (Exception e) {
                since = LocalDateTime.MIN; // never previewed or alerted: every matching job is new
            }
            String word = i < words.length && !words[i].equals("null") ? words[i].trim() : "";
            String id = i < ids.length && !ids[i].equals("null") ? ids[i].trim() : "";
            final LocalDateTime from = since;
            counts.put(String.valueOf(sorted(r, j -> Req.date(j.getString("date")).atStartOfDay().isAfter(from)
                    && (word.isEmpty() || keywordMatches(r, j, word, false))
                    && (!given(id) || (byLocation ? inLocations(r, j, id) : j.getString("cat").equals(id)))).size()));
        }
        return new JSONObject().put("JobAlertText", counts);
    }

    /** 104: job titles and category/function names containing the word, those starting with it first. */
    static JSONObject suggest(Req r) throws JSONException {
        String word = r.p("word").trim().toLowerCase();
        Set<String> found = new LinkedHashSet<>();
        JSONArray jobs = r.data.getJSONArray("jobs"), cats = r.data.getJSONArray("categories");
        for (int i = 0; i < jobs.length(); i++) found.add(title(r, jobs.getJSONObject(i)));
        for (int i = 0; i < cats.length(); i++) {
            found.add(r.tr(cats.getJSONObject(i).getString("n")));
            JSONArray fns = cats.getJSONObject(i).getJSONArray("fns");
            for (int k = 0; k < fns.length(); k++) found.add(r.tr(fns.getJSONObject(k).getString("n")));
        }
        List<String> hits = new ArrayList<>();
        for (String s : found) if (!word.isEmpty() && s.toLowerCase().contains(word)) hits.add(s);
        hits.sort(Comparator.comparing((String s) -> !s.toLowerCase().startsWith(word)).thenComparing(String::compareTo));
        JSONArray out = new JSONArray();
        for (String s : hits.subList(0, Math.min(10, hits.size()))) out.put(new JSONObject().put("Keyword", s));
        return new JSONObject().put("Keywords", out);
    }

    /** 117: where to apply for a government job (a JSON array of links). */
    static JSONArray govLinks(Req r) throws JSONException {
        JSONObject job = job(r, r.p("jobOrder"));
        JSONArray links = new JSONArray();
        if (job == null || !job.optString("am").equals("G")) return links;
        String id = job.getString("id"), lang = "&langId=" + (r.zh ? "zh-HK" : "en-US");
        links.put(new JSONObject().put("Url", r.server.base + "jobseeker/jobdDetail.aspx?jobOrder=" + id + lang).put("Text", r.tr("Job details|職位詳情")));
        links.put(new JSONObject().put("Url", r.server.base + "m/GovernmentJobApply.aspx?jobOrder=" + id + lang)
                .put("Text", r.zh ? company(r, job) + " 申請表格" : "Application form for " + company(r, job)));
        return links;
    }

    /** 118: companies with open jobs in the category, in an order fixed by searchSeed, paged. */
    static JSONObject companies(Req r) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject j : sorted(r, j -> j.getString("cat").equals(r.p("jobCatId")) && !applyMethod(j).equals("E"))) ids.add(j.getString("co"));
        List<String> order = new ArrayList<>(ids);
        Collections.sort(order);
        Collections.shuffle(order, new Random(r.num("searchSeed", 0)));
        int size = r.data.getJSONObject("config").getInt("CompanyPageSize");
        JSONArray rows = new JSONArray();
        for (String id : page(order, r.num("page", 1), size))
            rows.put(new JSONObject().put("EmployerID", id).put("LogoURL", r.img("co-" + id.toLowerCase()))
                    .put("Company", r.tr(r.find("companies", "Id", id).getString("n"))));
        return new JSONObject().put("IsValid", true).put("PageSize", size).put("Total", order.size()).put("JobCategoryCompanies", rows);
    }

    /** 119: jobs within NearbyKm of the (encoded) position, nearest first, paged; the device is recorded. */
    static JSONObject nearby(Req r) throws JSONException {
        Content.recordDevice(r);
        if (r.dec("latitude").isEmpty() || r.dec("longitude").isEmpty()) return new JSONObject().put("Total", 0).put("MapBannerMsg", "").put("Jobs", new JSONArray());
        double lat = parse(r.dec("latitude")), lng = parse(r.dec("longitude")), max = r.data.getJSONObject("config").getDouble("NearbyKm");
        List<JSONObject> found = sorted(r, j -> {
            double[] ll = latLng(r, j);
            return km(ll[0], ll[1], lat, lng) <= max && !applyMethod(j).equals("E")
                    && (!given(r.p("jobCatId")) || j.getString("cat").equals(r.p("jobCatId")))
                    && (!given(r.p("jobFuncId")) || j.getString("fn").equals(r.p("jobFuncId")))
                    && (!given(r.p("jobIndsId")) || j.getString("ind").equals(r.p("jobIndsId")));
        });
        java.util.Map<JSONObject, Double> distance = new java.util.HashMap<>();
        for (JSONObject j : found) distance.put(j, km(latLng(r, j)[0], latLng(r, j)[1], lat, lng));
        found.sort(Comparator.comparingDouble(distance::get));
        JSONArray rows = new JSONArray();
        for (JSONObject j : page(found, r.num("page", 1), r.data.getJSONObject("config").getInt("PageSize"))) {
            double[] ll = latLng(r, j);
            rows.put(new JSONObject().put("JobOrder", j.getString("id")).put("Type", "Job").put("Title", title(r, j))
                    .put("Company", company(r, j)).put("JobLogoURL", r.img("co-" + j.getString("co").toLowerCase()))
                    .put("EduLvl", r.lookup("edu", j.getString("edu"))).put("Exp", exp(r, j)).put("Location", locationName(r, j))
                    .put("PostDate", j.getString("date")).put("ExpiryDate", Req.date(j.getString("date")).plusDays(30).toString())
                    .put("Latitude", ll[0]).put("Longitude", ll[1]).put("Distance", Math.round(km(ll[0], ll[1], lat, lng) * 1000)));
        }
        return new JSONObject().put("Total", found.size()).put("MapBannerMsg", "").put("Jobs", rows);
    }
}
