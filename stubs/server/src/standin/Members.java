// Part of the stand-in backend for tests and local runs (stands in for the app's web service).
// Member answers: login and social sign-in (145), logout (146), registration (140), forgotten password (147),
// profile and password (148), uploaded CVs/cover letters (141-143, 155), online cover letter (149/150),
// previews (151), applications (113/114), mobile résumé (170) and job-fair QR scans (602).
package standin;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Members {
    private static final String[] EXTENSIONS = {"doc", "docx", "xls", "xlsx", "pdf", "txt"};

    private Members() {
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A body the app runs through SecurityEncodeHelper.DecodeString. */
    static StandInServer.Reply encoded(JSONObject json) {
        return StandInServer.Reply.text(200, "text/plain; charset=utf-8", Codec.encode(json.toString()));
    }

    static JSONObject notLoggedIn(Req r, String okKey) throws JSONException {
        return Req.session(new JSONObject(), null).put(okKey, false).put("Message", r.tr("Please log in again.|請重新登入。"));
    }

    static JSONArray attachments(JSONObject m, String type) throws JSONException {
        JSONArray out = new JSONArray(), files = m.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            String name = f.getString("DocName");
            if (f.getString("type").equals(type))
                out.put(new JSONObject().put("Id", f.getInt("Id")).put("DocName", name)
                        .put("DocExt", name.contains(".") ? name.substring(name.lastIndexOf('.')) : "").put("UpdatedDate", Req.dmy(f.getString("date"))));
        }
        return out;
    }

    /** 145: e-mail login (both values encoded, the password as its SHA1) or the social sign-in look-up. */
    static Object login(Req r) throws JSONException {
        if (r.params.containsKey("socialNetworkID")) return socialLogin(r);
        JSONObject m = r.memberByEmail(r.dec("email"));
        if (m == null || !m.getString("Pwd").equals(r.dec("password")))
            return new JSONObject().put("IsSuccess", false).put("Message", r.tr("Incorrect e-mail or password.|電郵或密碼不正確。"));
        // the device's saved jobs join the member's clipboard
        String[] ids = Req.list(r.p("SavedJobOrderList")), dates = Req.list(r.p("SavedJobDateList"));
        for (int i = 0; i < ids.length; i++) {
            if (Jobs.job(r, ids[i]) == null || Req.find(m.getJSONArray("saved"), "JobOrder", ids[i]) != null) continue;
            LocalDate d = i < dates.length ? Req.parseDmy(dates[i]) : null;
            m.getJSONArray("saved").put(new JSONObject().put("JobOrder", ids[i]).put("date", d == null ? today() : d.toString()));
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        r.data.getJSONObject("sessions").put(sid, m.getString("Email"));
        JSONObject cv = m.optJSONObject("onlineCv"), cl = m.optJSONObject("coverLetter");
        JSONObject reply = new JSONObject().put("IsSuccess", true).put("Message", "")
                .put("CvAttachment", attachments(m, "R")).put("CoverLetterAttachment", attachments(m, "L"))
                .put("HasOnlineCv", cv != null).put("IsValidOnlineCv", cv != null).put("OnlineCvUpdatedDate", cv == null ? "" : Req.dmy(cv.getString("date")))
                .put("HasOnlineCoverLetter", cl != null).put("OnlineCoverLetterUpdatedDate", cl == null ? "" : Req.dmy(cl.getString("date")));
        for (String k : new String[]{"FirstName", "LastName", "GenderID", "DateOfBirth", "MobileTel", "HomeTel", "ResDistID", "Address", "eduLvlID"})
            reply.put(k, m.optString(k));
        StandInServer.Reply out = StandInServer.Reply.of(reply);
        out.cookie = "ASP.NET_SessionId=" + sid + "; path=/";
        return out;
    }

    /** Facebook (website "F") or Google sign-in: finds the member by social id, else by e-mail (and links the id). */
    static JSONObject socialLogin(Req r) throws JSONException {
        String id = r.dec("socialNetworkID"), email = r.dec("email"), key = r.dec("website").equals("F") ? "facebookID" : "googleID";
        if (id.isEmpty()) return new JSONObject().put("IsSuccess", false).put("IsNeedRegister", false).put("Message", r.tr("Sign-in failed.|登入失敗。"));
        JSONObject m = r.find("members", key, id);
        if (m == null && !email.isEmpty() && (m = r.memberByEmail(email)) != null) m.put(key, id);
        JSONObject reply = new JSONObject().put("IsSuccess", true).put("IsNeedRegister", m == null).put("Message", "");
        return m == null ? reply.put("kUserPwd", "").put("Email", Codec.encode(email))
                : reply.put("kUserPwd", Codec.encode(m.getString("Pwd"))).put("Email", Codec.encode(m.getString("Email")));
    }

    /** 146: ends the session named by the cookie. */
    static JSONObject logout(Req r) throws JSONException {
        if (r.cookie != null) r.data.getJSONObject("sessions").remove(r.cookie);
        return new JSONObject().put("IsSuccess", true).put("Message", "");
    }

    /** 140 (no caller in the app yet): email and password (its SHA1) encoded as in 145, the profile fields plain. */
    static JSONObject register(Req r) throws JSONException {
        String email = r.dec("email").trim(), pwd = r.dec("password");
        String error = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Please enter a valid e-mail.|請輸入有效電郵。"
                : r.memberByEmail(email) != null ? "This e-mail is already registered.|此電郵已登記。"
                : pwd.isEmpty() || r.p("firstname").isEmpty() || r.p("lastname").isEmpty() ? "Please fill in all required fields.|請填寫所有必填欄位。" : null;
        if (error != null) return new JSONObject().put("IsSuccess", false).put("Message", r.tr(error));
        r.data.getJSONArray("members").put(new JSONObject().put("Email", email).put("Pwd", pwd).put("FirstName", r.p("firstname"))
                .put("LastName", r.p("lastname")).put("GenderID", r.p("sex")).put("DateOfBirth", r.p("birthday")).put("MobileTel", r.p("mobileTel"))
                .put("HomeTel", r.p("homeTel")).put("ResDistID", r.p("resDistID")).put("Address", r.p("address")).put("eduLvlID", r.p("eduLvlID"))
                .put("facebookID", r.p("facebookID")).put("googleID", r.p("googleID"))
                .put("files", new JSONArray()).put("saved", new JSONArray()).put("applied", new JSONArray()));
        return new JSONObject().put("IsSuccess", true).put("Message", r.tr("Registration successful.|登記成功。"));
    }

    /** 147: "sends" a reset e-mail (recorded in data.mails). */
    static JSONObject forgotPassword(Req r) throws JSONException {
        JSONObject m = r.memberByEmail(r.p("email"));
        if (m == null) return new JSONObject().put("IsSuccess", false).put("Message", r.tr("This e-mail is not registered.|此電郵未有登記。"));
        r.data.getJSONArray("mails").put(new JSONObject().put("to", m.getString("Email")).put("subject", "Reset your password").put("date", today()));
        return new JSONObject().put("IsSuccess", true).put("Message", r.tr("An e-mail to reset your password has been sent to |重設密碼的電郵已寄往 ") + m.getString("Email"));
    }

    /** 148: checks oldPassword, then changes the password (newPassword/retypePassword) or else the profile. Encoded reply. */
    static StandInServer.Reply personalDetail(Req r) throws JSONException {
        JSONObject m = r.member();
        if (m == null) return encoded(notLoggedIn(r, "IsSuccess"));
        JSONObject reply = Req.session(new JSONObject(), m).put("IsSuccess", false);
        if (!m.getString("Pwd").equals(r.dec("oldPassword"))) return encoded(reply.put("Message", r.tr("The password is incorrect.|密碼不正確。")));
        if (r.params.containsKey("newPassword")) {
            if (r.dec("newPassword").isEmpty() || !r.dec("newPassword").equals(r.dec("retypePassword")))
                return encoded(reply.put("Message", r.tr("The new passwords do not match.|新密碼不相符。")));
            m.put("Pwd", r.dec("newPassword"));
            return encoded(reply.put("IsSuccess", true).put("Message", r.tr("Your password has been changed.|密碼已更改。")));
        }
        if (r.p("firstname").trim().isEmpty() || r.p("lastname").trim().isEmpty())
            return encoded(reply.put("Message", r.tr("Please fill in all required fields.|請填寫所有必填欄位。")));
        String[][] fields = {{"firstname", "FirstName"}, {"lastname", "LastName"}, {"sex", "GenderID"}, {"birthday", "DateOfBirth"},
                {"mobileTel", "MobileTel"}, {"homeTel", "HomeTel"}, {"resDistID", "ResDistID"}, {"address", "Address"}};
        for (String[] f : fields) m.put(f[1], r.p(f[0]));
        return encoded(reply.put("IsSuccess", true).put("Message", r.tr("Your details have been saved.|資料已儲存。")));
    }

    /** 149: the online cover letter, encoded; keys for both the edit and the preview screen. */
    static StandInServer.Reply onlineCoverLetter(Req r) throws JSONException {
        JSONObject m = r.member();
        if (m == null) return encoded(notLoggedIn(r, "IsValid").put("ErrMsg", r.tr("Please log in again.|請重新登入。")));
        JSONObject cl = m.optJSONObject("coverLetter");
        return encoded(Req.session(new JSONObject(), m).put("IsValid", true).put("Message", "").put("ErrMsg", "")
                .put("Subject", cl == null ? "" : cl.getString("Subject")).put("Content", cl == null ? "" : cl.getString("Content"))
                .put("CoverLetterId", cl == null ? 0 : cl.getInt("Id")));
    }

    /** 150: saves the online cover letter (subject and HTML-escaped content, both encoded). */
    static JSONObject saveCoverLetter(Req r) throws JSONException {
        JSONObject m = r.member();
        if (m == null) return notLoggedIn(r, "IsSuccess");
        String content = r.dec("content").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        JSONObject cl = m.optJSONObject("coverLetter");
        int id = cl != null ? cl.getInt("Id") : 1 + r.num("coverLetterId", 0);
        m.put("coverLetter", new JSONObject().put("Id", id).put("Subject", r.dec("subject")).put("Content", content).put("date", today()));
        return Req.session(new JSONObject(), m).put("IsSuccess", true).put("Message", r.tr("Saved|已儲存")).put("CoverLetterId", id)
                .put("UpdatedDate", Req.dmy(today()));
    }

    /** 151: the member's default cover letter (defaultCover=Y) or online CV (onlineCv=Y) as HTML, encoded. */
    static StandInServer.Reply preview(Req r) throws JSONException {
        JSONObject m = r.member();
        if (m == null) return encoded(notLoggedIn(r, "IsValid").put("Content", "").put("ErrMsg", r.tr("Please log in again.|請重新登入。")));
        String name = m.optString("FirstName") + " " + m.optString("LastName"), content;
        if (r.p("onlineCv").equals("Y")) {
            JSONObject cv = m.optJSONObject("onlineCv");
            if (cv == null) return encoded(Req.session(new JSONObject(), m).put("IsValid", false).put("Content", "").put("ErrMsg", r.tr("No online CV.|沒有網上履歷。")));
            content = "<h2>" + esc(name) + "</h2><p>" + esc(m.getString("Email")) + " · " + esc(m.optString("MobileTel")) + "</p><p>"
                    + r.lookup("edu", m.optString("eduLvlID")) + "</p><p>" + esc(cv.optString("summary")) + "</p><p>" + esc(cv.optString("skills")) + "</p>";
        } else {
            content = r.zh ? "<p>敬啟者：</p><p>本人欲申請 貴公司刊登的職位，現附上履歷，敬請考慮。</p><p>申請人<br/>" + esc(name) + "</p>"
                    : "<p>Dear Sir or Madam,</p><p>I would like to apply for the position you advertised. Please find my résumé attached.</p><p>Yours faithfully,<br/>" + esc(name) + "</p>";
        }
        return encoded(Req.session(new JSONObject(), m).put("IsValid", true).put("Content", content).put("ErrMsg", ""));
    }

    static JSONObject file(JSONObject m, String id, String type) throws JSONException {
        JSONArray files = m.getJSONArray("files");
        for (int i = 0; i < files.length(); i++)
            if (String.valueOf(files.getJSONObject(i).getInt("Id")).equals(id.trim()) && files.getJSONObject(i).getString("type").equals(type)) return files.getJSONObject(i);
        return null;
    }

    /** The reason a file name is refused, or null. */
    static String badName(Req r, String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || !Arrays.asList(EXTENSIONS).contains(name.substring(dot + 1).toLowerCase()))
            return r.tr("Only doc, docx, xls, xlsx, pdf and txt files are accepted.|只接受 doc、docx、xls、xlsx、pdf 及 txt 檔案。");
        if (dot == 0 || dot > 30) return r.tr("The file name must be 1 to 30 characters long.|檔案名稱須為1至30個字元。");
        return null;
    }

    static JSONObject fileReply(Req r, JSONObject m, String error, String ok) throws JSONException {
        return Req.session(new JSONObject(), m).put("IsValid", error == null).put("Message", error != null ? error : r.tr(ok));
    }

    /** 142: with IsValidating=Y checks count, name and size; otherwise stores the file (Base64, then encoded). */
    static JSONObject upload(Req r) throws JSONException {
        JSONObject m = r.member(), config = r.data.getJSONObject("config");
        if (m == null) return notLoggedIn(r, "IsValid");
        String type = r.p("type"), name = r.p("filename");
        String error = !type.equals("R") && !type.equals("L") ? "Unknown file type." : attachments(m, type).length() >= config.getInt("MaxFiles")
                ? r.tr("You can keep at most " + config.getInt("MaxFiles") + " files.|最多只可保存" + config.getInt("MaxFiles") + "個檔案。") : badName(r, name);
        if (r.p("IsValidating").equals("Y")) {
            if (error == null && r.num("filesize", 0) > config.getInt("MaxFileSize")) error = r.tr("The file must not exceed 2 MB.|檔案不可超過 2 MB。");
            return fileReply(r, m, error, "OK");
        }
        byte[] bytes = null;
        try {
            bytes = Base64.getMimeDecoder().decode(r.dec("file"));
        } catch (IllegalArgumentException e) {
            if (error == null) error = r.tr("The file could not be read.|無法讀取檔案。");
        }
        if (error == null && (bytes.length == 0 || bytes.length > config.getInt("MaxFileSize"))) error = r.tr("The file is empty or larger than 2 MB.|檔案是空的或大於 2 MB。");
        if (error == null) {
            int id = 1;
            for (int i = 0; i < m.getJSONArray("files").length(); i++) id = Math.max(id, m.getJSONArray("files").getJSONObject(i).getInt("Id") + 1);
            m.getJSONArray("files").put(new JSONObject().put("Id", id).put("type", type).put("DocName", name).put("date", today())
                    .put("data", Base64.getEncoder().encodeToString(bytes)));
        }
        return fileReply(r, m, error, "Upload successful.|上載成功。");
    }

    /** 143: deletes an uploaded file. */
    static JSONObject deleteFile(Req r) throws JSONException {
        JSONObject m = r.member();
        if (m == null) return notLoggedIn(r, "IsValid");
        JSONObject f = file(m, r.p("id"), r.p("type"));
        JSONArray files = m.getJSONArray("files");
        for (int i = files.length() - 1; i >= 0; i--) if (files.getJSONObject(i) == f) files.remove(i);
        return fileReply(r, m, f == null ? r.tr("The file is not found.|找不到檔案。") : null, "Deleted|已刪除");
    }

    /** 155: renames an uploaded file (the app sends the new name with the old extension). */
    static JSONObject renameFile(Req r) throws JSONException {
        JSONObject m = r.member();
        if (m == null) return notLoggedIn(r, "IsValid");
        JSONObject f = file(m, r.p("id"), r.p("type"));
        String error = f == null ? r.tr("The file is not found.|找不到檔案。") : badName(r, r.p("name"));
        if (error == null) f.put("DocName", r.p("name")).put("date", today());
        return fileReply(r, m, error, "Renamed|已重新命名");
    }

    /** 141: an uploaded file; CV is its Base64 text, encoded. */
    static JSONObject download(Req r) throws JSONException {
        JSONObject m = r.member();
        if (m == null) return notLoggedIn(r, "IsValid");
        JSONObject f = file(m, r.p("id"), r.p("type"));
        JSONObject reply = fileReply(r, m, f == null ? r.tr("The file is not found.|找不到檔案。") : null, "OK");
        return f == null ? reply : reply.put("CV", Codec.encode(f.getString("data")));
    }

    /** The reason the jobs cannot be applied for online, or null. */
    static String badJobs(Req r, String[] ids) throws JSONException {
        if (ids.length == 0) return r.tr("Please choose a job.|請選擇職位。");
        for (String id : ids) {
            JSONObject job = Jobs.job(r, id);
            if (job == null || !Arrays.asList("", "A", "C").contains(Jobs.applyMethod(job)))
                return r.tr("This job does not accept online applications: |此職位不接受網上申請：") + (job == null ? id : Jobs.title(r, job));
        }
        return null;
    }

    static JSONObject application(Req r, String[] ids, String email) throws JSONException {
        JSONObject a = new JSONObject().put("jobs", new JSONArray(Arrays.asList(ids))).put("email", email).put("date", today());
        for (String k : r.params.keySet())
            if (!k.equals("cvFile") && !k.equals("clFile") && !k.equals("langId") && !k.equals("messageId")) a.put(k, r.p(k));
        r.data.getJSONArray("applications").put(a);
        return a;
    }

    /** 113: a visitor's application (files attached as Base64, encoded). */
    static JSONObject visitorApply(Req r) throws JSONException {
        String[] ids = Req.list(r.p("jobOrder"));
        String error = badJobs(r, ids);
        if (error == null && (r.p("firstname").trim().isEmpty() || r.p("lastname").trim().isEmpty() || r.p("mobile").length() < 8))
            error = r.tr("Please fill in your name and mobile number.|請填寫姓名及手提電話。");
        if (error == null && !r.p("isMobileCv").equals("Y") && r.p("cvFile").isEmpty()) error = r.tr("Please attach your résumé.|請附上履歷。");
        if (error != null) return new JSONObject().put("IsValid", false).put("Message", error);
        JSONObject a = application(r, ids, r.p("applicantEmail"));
        for (String f : new String[]{"cv", "cl"})
            if (!r.p(f + "File").isEmpty()) a.put(f + "Bytes", Base64.getMimeDecoder().decode(r.dec(f + "File")).length);
        return new JSONObject().put("IsValid", true).put("Message", String.format(r.tr("Your application has been sent (%d job(s)).|你的申請已送出（%d 個職位）。"), ids.length));
    }

    /** 114: a member's application with the chosen résumé and cover letter; ErrorId "11" when a file name is too long. */
    static JSONObject memberApply(Req r) throws JSONException {
        JSONObject m = r.member();
        if (m == null) return notLoggedIn(r, "IsSuccess");
        String[] ids = Req.list(r.p("jobOrder"));
        JSONObject reply = Req.session(new JSONObject(), m).put("IsSuccess", false);
        String error = badJobs(r, ids);
        JSONObject cv = file(m, r.p("uploadedCvId"), "R"), cl = file(m, r.p("uploadedCoverId"), "L");
        boolean uploadedCv = !r.p("isMobileCv").equals("Y") && !r.p("isOnlineCv").equals("Y");
        if (error == null && uploadedCv && cv == null) error = r.tr("Please choose a résumé.|請選擇履歷。");
        if (error != null) return reply.put("Message", error);
        for (JSONObject f : new JSONObject[]{uploadedCv ? cv : null, cl}) {
            String name = f == null ? "" : f.getString("DocName");
            if (name.lastIndexOf('.') > 30)
                return reply.put("ErrorId", "11").put("Message", r.tr("Please rename the file (at most 30 characters): |請重新命名檔案（最多30個字元）：") + name);
        }
        application(r, ids, m.getString("Email"));
        for (String id : ids)
            if (!Jobs.applied(m, id)) m.getJSONArray("applied").put(new JSONObject().put("JobOrder", id).put("date", today()));
        return reply.put("IsSuccess", true).put("Message", String.format(r.tr("Your application has been sent (%d job(s)).|你的申請已送出（%d 個職位）。"), ids.length));
    }

    /** 170: the mobile résumé as a one-page HTML (raw, not JSON). */
    static StandInServer.Reply mobileResume(Req r) throws JSONException {
        StringBuilder langs = new StringBuilder();
        String[][] l = {{"isCantonese", "Cantonese|廣東話"}, {"isEnglish", "English|英語"}, {"isMandarin", "Mandarin|普通話"}};
        for (String[] x : l) if (r.p(x[0]).equals("Y")) langs.append(langs.length() > 0 ? ", " : "").append(r.tr(x[1]));
        if (r.p("isOther").equals("Y")) langs.append(langs.length() > 0 ? ", " : "").append(esc(r.p("otherLanguage")));
        StringBuilder jobs = new StringBuilder();
        for (String item : r.p("employmentHist").split("_ItemSeparator_")) {
            String[] f = item.split("_FieldSeparator_", -1);
            if (f.length >= 5)
                jobs.append("<li><b>").append(esc(f[1])).append("</b>, ").append(esc(f[0])).append(" (").append(esc(f[2])).append(" – ")
                        .append(f[3].equals("current") ? r.tr("present|現在") : esc(f[3])).append(")<br/>").append(esc(f[4])).append("</li>");
        }
        String available = r.p("isImmediate").equals("Y") ? r.tr("Immediately|即時") : esc(r.p("availableDate"));
        String salary = r.p("isNegotiable").equals("Y") ? r.tr("Negotiable|面議")
                : "$" + esc(r.p("expectedSalary")) + (r.p("isMonthly").equals("N") ? r.tr(" /hour| 每小時") : r.tr(" /month| 每月"));
        String body = "<p>" + esc(r.p("email")) + " · " + esc(r.p("mobile")) + "</p>"
                + "<h2>" + r.tr("Education|學歷") + "</h2><p>" + r.lookup("edu", r.p("education")) + "<br/>" + esc(r.p("institute")) + " "
                + esc(r.p("majorCourses")) + " (" + esc(r.p("majorCoursesFromYear")) + " – " + esc(r.p("majorCoursesToYear")) + ")</p>"
                + "<h2>" + r.tr("Employment history|工作經驗") + "</h2><ul>" + jobs + "</ul>"
                + "<h2>" + r.tr("Languages|語言") + "</h2><p>" + langs + "</p>"
                + "<p>" + r.tr("Available|可上班日期") + ": " + available + "<br/>" + r.tr("Expected salary|期望薪酬") + ": " + salary + "</p>"
                + "<p>" + esc(r.p("otherInformation")) + "</p>";
        return StandInServer.Reply.html(Content.html(r, esc(r.p("firstname") + " " + r.p("lastname")), body));
    }

    /** 602: a member scanned employer emp's QR code at job fair jfid: checks the member and token, records the visit. */
    static JSONObject jobFairScan(Req r) throws JSONException {
        String email = r.dec("email"), emp = r.p("emp").toLowerCase();
        JSONObject m = r.memberByEmail(email), fair = r.find("jobFairs", "Id", r.p("jfid").toLowerCase());
        JSONObject reply = new JSONObject().put("IsSuccess", false);
        if (m == null || !m.getString("Pwd").equals(r.dec("p")) || !Codec.md5(email + "-" + emp).equals(r.p("token")))
            return reply.put("Message", r.tr("Please log in again.|請重新登入。"));
        String action = fair == null ? "" : fair.getJSONObject("emps").optString(emp);
        if (action.isEmpty()) return reply.put("Message", r.tr("This QR code is not valid.|此二維碼無效。"));
        String company = Content.companyName(r, emp.toUpperCase());
        JSONArray records = r.data.getJSONArray("jobFairRecords");
        for (int i = 0; i < records.length(); i++) {
            JSONObject x = records.getJSONObject(i);
            if (x.getString("jfid").equals(fair.getString("Id")) && x.getString("emp").equals(emp) && x.getString("email").equalsIgnoreCase(email))
                return reply.put("IsSuccess", true).put("Action", "MSG").put("Message", r.tr("You have already left your CV with |你已向以下僱主遞交履歷：") + company);
        }
        records.put(new JSONObject().put("jfid", fair.getString("Id")).put("emp", emp).put("email", m.getString("Email")).put("date", today()));
        reply.put("IsSuccess", true).put("Action", action).put("Message", r.tr("Your CV has been sent to |你的履歷已送交 ") + company);
        if (!action.equals("MSG")) reply.put("RedirectUrl", r.server.base + "m/JobFair.aspx?jfid=" + fair.getString("Id") + "&emp=" + emp);
        return reply;
    }
}
