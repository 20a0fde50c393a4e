// Local replacement of the campus server for tests and the start: the endpoints under /hicampus/, answered from
// the starting data in campus-data.json (reloaded by reset) and from what the app sends.
package campusserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Campus implements CampusServer.ControlMBean {
    private static final long DAY = 24 * 3600 * 1000L;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] PROTECTED = {"mobile/user/detail", "mobile/user/userpic", "mobile/user/mobile/update",
            "mobile/user/image/upload", "app/evaluation", "cj/", "kwcjs", "kcb/", "poscard/", "lostfound", "message",
            "messgeslist", "rest/biz/", "rest/common/", "app/confirm"};
    private static final String[] DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    private static final String[] BASE_TEXT = {"name", "dateOfBirth", "identifyId", "nationName", "politicalStations",
            "email", "nativePlace", "photo"};
    private static final String[] BASE_INT = {"gender", "isOrphan", "disability", "isSingleParent",
            "isChildrenOfMartyrs", "isLowIncome"};
    private static final String[] FAMILY = {"familyContact", "familyTel", "familyMobile", "postCode", "familyAddress",
            "domicilePlace", "workingUnitName", "workingUnitAddress", "workingUnitTel", "job"};
    private static final String[] EDUCATION = {"middleSchoolStartDate", "middleSchoolEndDate", "middleSchoolName",
            "middleSchoolReferee", "middleSchoolTel", "middleSchoolLeaderInfo", "highSchoolStartDate",
            "highSchoolEndDate", "highSchoolName", "highSchoolReferee", "highSchoolTel", "highSchoolLeaderInfo"};
    /** The confirmations of app/confirm, each with the permission it needs. */
    private static final Map<String, String> CONFIRM_PERMISSIONS = Map.of("fee", "newstudentfeeconfirm",
            "greenChannel", "newstudentfeeconfirm", "submitItems", "newstudentsubmititemsconfirm",
            "spare", "newstudentsparesconfirm", "checkIn", "newstudentcheckinconfirm");
    private static final String[] LOST_FOUND = {"userId", "categoryId", "description", "eventDate", "eventPosition",
            "telephone", "title", "itemType", "pic1", "pic2", "pic3"};

    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<Map<String, Object>> log = new ArrayList<>();
    private final Set<String> failing = new HashSet<>();
    private final Set<String> images = new HashSet<>();
    private final Random random = new Random();
    private JsonObject data;
    private long started;

    Campus() {
        reset();
    }

    @Override
    public synchronized void reset() {
        try (Reader in = new InputStreamReader(Campus.class.getResourceAsStream("campus-data.json"), UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sessions.clear();
        failing.clear();
        uploads.clear();
        log.clear();
        images.clear();
        collectImages(data);
        started = System.currentTimeMillis();
    }

    @Override
    public synchronized void endSessions() {
        sessions.clear();
    }

    @Override
    public synchronized void failNext(String path) {
        failing.add(path);
    }

    @Override
    public synchronized List<Map<String, Object>> requests() {
        return new ArrayList<>(log);
    }

    // ---- HTTP ----

    private static final class Upload {
        final String name;
        final String type;
        final byte[] bytes;

        Upload(String name, String type, byte[] bytes) {
            this.name = name;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** What one request sent. */
    private static final class Call {
        String path;
        String host;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> body = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();
        JsonObject json;
        final List<String> tokens = new ArrayList<>();
        String user;

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }

        String b(String key) {
            String v = body.get(key);
            return v == null ? "" : v;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = answer(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(fail("服务器内部错误"));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            rawHeaders(ex).put(h.getKey(), Collections.singletonList(h.getValue()));
        }
        boolean empty = reply.bytes.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!empty) {
                out.write(reply.bytes);
            }
        }
    }

    /**
     * The response headers' own map, which keeps a name as written: Headers.set would send "Set-cookie", and
     * the app looks for "Set-Cookie" as real servers spell it (needs --add-opens jdk.httpserver/com.sun.net.httpserver).
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> rawHeaders(HttpExchange ex) {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            return (Map<String, List<String>>) map.get(ex.getResponseHeaders());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply answer(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String full = uri.getPath().replaceAll("/{2,}", "/");
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (!full.startsWith("/hicampus/")) {
            return html(404, "404", "<p>页面不存在</p>");
        }
        Call c = new Call();
        c.path = full.substring("/hicampus/".length());
        c.host = ex.getRequestHeaders().getFirst("Host") != null ? ex.getRequestHeaders().getFirst("Host") : uri.getHost();
        c.query.putAll(form(uri.getRawQuery()));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        String text = new String(raw, UTF_8).trim();
        if (type.startsWith("multipart/form-data")) {
            multipart(raw, type, c.body, c.files);
        } else if (text.startsWith("{")) {
            c.json = JsonParser.parseString(text).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : c.json.entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    c.body.put(e.getKey(), str(e.getValue()));
                }
            }
        } else if (!text.isEmpty()) {
            c.body.putAll(form(text));
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                for (String piece : cookie.split("[;,\\s]+")) {
                    if (!piece.isEmpty()) {
                        c.tokens.add(piece.substring(piece.indexOf('=') + 1));
                    }
                }
            }
        }
        synchronized (this) {
            for (String token : c.tokens) {
                if (c.user == null) {
                    c.user = sessions.get(token);
                }
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("method", ex.getRequestMethod());
            entry.put("path", c.path);
            entry.put("query", Collections.unmodifiableMap(new LinkedHashMap<>(c.query)));
            entry.put("body", Collections.unmodifiableMap(new LinkedHashMap<>(c.body)));
            entry.put("files", Collections.unmodifiableList(new ArrayList<>(c.files.keySet())));
            entry.put("user", c.user);
            log.add(entry);
            if (failing.remove(c.path)) {
                return html(500, "500", "<p>服务器内部错误</p>");
            }
            if (c.user == null && Arrays.stream(PROTECTED).anyMatch(c.path::startsWith)) {
                JsonObject o = fail("会话已过期，请重新登录");
                o.addProperty("errcode", 9003);
                return json(o);
            }
            return route(c);
        }
    }

    private Reply route(Call c) {
        switch (c.path) {
            case "mobile/user/login": return login(c);
            case "mobile/user/logout": c.tokens.forEach(sessions::remove); return json(ok());
            case "mobile/user/register": return register(c);
            case "mobile/user/existstatus": return json(put(ok(), "isExisted", String.valueOf(user(c.q("userId")) != null)));
            case "mobile/user/checkcode": return c.q("mobile").isEmpty() ? json(fail("请输入手机号"))
                    : json(put(ok(), "checkCode", String.format("%06d", random.nextInt(1000000))));
            case "mobile/user/mobile/update": return updateMobile(c);
            case "mobile/user/detail": return detail(c);
            case "mobile/user/userpic": return userPic(c);
            case "mobile/user/image/upload": return c.files.isEmpty() ? json(fail("没有上传图片"))
                    : json(put(ok(), "data", store(c.files.values().iterator().next())));
            case "app/latestversion": return latestVersion();
            case "banner/pics": return json(put(ok(), "pics", data.get("banners").deepCopy()));
            case "app/evaluation": return store(c, "evaluations");
            case "app/confirm": return confirm(c);
            case "cj/latestcj": case "cj/allcj": return scores(c);
            case "kwcjs": return exercise(c);
            case "kcb/week": return json(put(put(ok(), "weekcount", semester().get("weeks")), "currentweek", currentWeek()));
            case "kcb/xh/weekkcb": return timetable(c);
            case "poscard/record": return card(c);
            case "lostfound/get": return lostFoundList(c);
            case "lostfound": return lostFoundPost(c);
            case "message/types": return noticeTypes(c);
            case "messgeslist": return notices(c);
            case "messges": return systemNotices(c);
            case "news/types": return json(put(ok(), "news", data.get("newsTypes").deepCopy()));
            case "news/list": return newsList(c);
            case "news/detail": return newsDetail(c);
            case "content/geturl": return json(put(ok(), "url", "content/page?type="));
            case "content/page": return contentPage(c);
            case "rest/device/add": return device(c, "appId", "userId", "channelId");
            case "rest/device/user/bind": return device(c, "appId", "userId", "channelId", "appUserId");
            case "rest/biz/freshmen/registrationargs/get": return registrationArgs();
            case "rest/biz/freshmen/baseInfo/get": return freshmanPart(c, "baseInfo", null);
            case "rest/biz/freshmen/familyInfo/get": return freshmanPart(c, "familyInfo", FAMILY);
            case "rest/biz/freshmen/educationHistory/get": return freshmanPart(c, "educationHistory", EDUCATION);
            case "rest/biz/freshmen/baseInfo/add": return saveBaseInfo(c);
            case "rest/biz/freshmen/familyInfo/add": return saveFreshmanPart(c, "familyInfo", FAMILY);
            case "rest/biz/freshmen/educationHistory/add": return saveFreshmanPart(c, "educationHistory", EDUCATION);
            case "rest/biz/freshmen/registerStatus/get": return registerStatus(c);
            case "rest/biz/freshmen/registerAddress/get": return registerAddress(c);
            case "rest/biz/freshmen/domitory/list": return rooms(c);
            case "rest/biz/freshmen/domitory/booking": return booking(c);
            case "rest/biz/freshmen/spare/list": return json(put(ok(), "spares", data.get("spares").deepCopy()));
            case "rest/biz/freshmen/spare/provide": return provideSpares(c);
            case "rest/common/current/semester/get": return json(put(ok(), "data", semesterInfo()));
            case "rest/biz/calendar/get": return calendar(c);
            case "rest/biz/calendar/pushsetting/save": return savePushSetting(c);
            case "rest/biz/calendar/customnotice/status/get":
                return json(put(ok(), "data", String.valueOf("1".equals(str(obj("pushSettings").get(c.user + ":" + c.q("eventId")))))));
            case "rest/biz/maintenance/getMaintenanceTypeList":
                return json(put(put(new JsonObject(), "result", "1"), "list", data.get("maintenanceTypes").deepCopy()));
            case "rest/biz/maintenance/add": return c.b("title").isEmpty() ? json(fail("请填写报修标题")) : store(c, "maintenance");
            default: return resource(c);
        }
    }

    // ---- accounts ----

    private Reply login(Call c) {
        JsonObject u = user(c.b("userId"));
        if (u == null || !str(u.get("userType")).equals(c.b("userType"))) {
            return json(fail("用户不存在或用户类型不正确"));
        }
        if (!str(u.get("password")).equals(c.b("password"))) {
            return json(put(put(ok(), "return", "false"), "errmsg", "密码错误"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, str(u.get("userId")));
        JsonObject o = put(ok(), "return", "true");
        o.add("userid", u.get("userId"));
        o.add("name", u.get("name"));
        o.add("permissions", u.get("permissions"));
        Reply r = json(o);
        r.headers.put("Token", token);
        r.headers.put("Set-Cookie", "JSESSIONID=" + token + "; Path=/hicampus");
        return r;
    }

    private Reply register(Call c) {
        String id = c.b("userId");
        if (id.isEmpty() || c.b("password").isEmpty()) {
            return json(fail("账号和密码不能为空"));
        }
        if (user(id) != null) {
            return json(fail("该账号已注册"));
        }
        JsonObject u = new JsonObject();
        for (String key : new String[]{"permissions", "fenyuan", "banji", "zhuanye", "xingbie", "zhaopian"}) {
            u.addProperty(key, "");
        }
        u.addProperty("userType", "student");
        u.addProperty("userId", id);
        u.addProperty("password", c.b("password"));
        u.addProperty("name", id);
        u.addProperty("mobile", c.b("mobile"));
        u.addProperty("createDate", date(System.currentTimeMillis()));
        data.getAsJsonArray("users").add(u);
        return json(ok());
    }

    private Reply updateMobile(Call c) {
        JsonObject u = user(c.b("userId").isEmpty() ? c.user : c.b("userId"));
        if (u == null) {
            return json(fail("用户不存在"));
        }
        if (c.b("mobile").isEmpty()) {
            return json(fail("手机号不能为空"));
        }
        u.addProperty("mobile", c.b("mobile"));
        return json(ok());
    }

    private Reply detail(Call c) {
        JsonObject u = user(c.q("userId"));
        if (u == null) {
            return json(fail("用户不存在"));
        }
        JsonObject o = ok();
        for (String key : new String[]{"fenyuan", "banji", "createDate", "zhaopian", "mobile", "zhuanye", "xingbie"}) {
            o.add(key, u.get(key));
        }
        o.add("xingming", u.get("name"));
        o.add("xuehao", u.get("userId"));
        return json(o);
    }

    private Reply userPic(Call c) {
        Upload file = c.files.containsKey("upload_image") ? c.files.get("upload_image")
                : c.files.isEmpty() ? null : c.files.values().iterator().next();
        JsonObject u = user(c.b("userId").isEmpty() ? c.user : c.b("userId"));
        if (file == null) {
            return json(fail("没有上传图片"));
        }
        if (u == null) {
            return json(fail("用户不存在"));
        }
        u.addProperty("zhaopian", store(file));
        return json(put(ok(), "url", str(u.get("zhaopian"))));
    }

    private Reply latestVersion() {
        JsonObject v = obj("latestVersion");
        JsonObject o = ok();
        o.add("version", v.get("version"));
        o.add("url", v.get("url"));
        o.add("description", v.get("description"));
        o.addProperty("publishDate", started - v.get("publishDaysAgo").getAsInt() * DAY);
        return json(o);
    }

    /** Stores what the app posted (plus the session user and the date) in the named list of the data. */
    private Reply store(Call c, String list) {
        JsonObject o = GSON.toJsonTree(c.body).getAsJsonObject();
        o.addProperty("sessionUser", c.user);
        o.addProperty("date", System.currentTimeMillis());
        data.getAsJsonArray(list).add(o);
        return json(ok());
    }

    // ---- study ----

    private Reply scores(Call c) {
        JsonArray terms = obj("scores").getAsJsonArray(c.q("userId"));
        if (terms == null || terms.size() == 0) {
            return json(fail("暂无成绩信息"));
        }
        if (c.path.equals("cj/allcj")) {
            return json(put(ok(), "chengjis", terms.deepCopy()));
        }
        JsonObject latest = terms.get(0).getAsJsonObject();
        return json(put(put(ok(), "xueqi", str(latest.get("xueqi"))), "chengji", latest.get("chengji").deepCopy()));
    }

    private Reply exercise(Call c) {
        JsonArray days = obj("exercise").getAsJsonArray(c.q("userId"));
        if (days == null) {
            return json(fail("暂无早操记录"));
        }
        JsonArray detail = new JsonArray();
        for (JsonElement d : days) {
            detail.add(put(new JsonObject(), "date", day(d.getAsInt()) + (6 * 60 + 30) * 60000L));
        }
        return json(put(put(ok(), "xueqi", semesterName()), "detail", detail));
    }

    private Reply timetable(Call c) {
        if (user(c.q("userId")) == null) {
            return json(fail("用户不存在"));
        }
        int week;
        try {
            week = c.q("opweek").isEmpty() ? currentWeek() : Integer.parseInt(c.q("opweek"));
        } catch (NumberFormatException e) {
            return json(fail("周次不正确"));
        }
        JsonArray courses = obj("courses").getAsJsonArray(c.q("userId"));
        JsonArray table = new JsonArray();
        for (String day : DAYS) {
            JsonArray list = new JsonArray();
            for (JsonElement e : courses == null ? new JsonArray() : courses) {
                JsonObject course = e.getAsJsonObject();
                int from = course.get("fromWeek").getAsInt(), to = course.get("toWeek").getAsInt();
                if (day.equals(str(course.get("whichDay"))) && from <= week && week <= to) {
                    JsonObject k = course.deepCopy();
                    k.remove("whichDay");
                    k.remove("fromWeek");
                    k.remove("toWeek");
                    k.addProperty("shangkezhou", from + "-" + to + "周");
                    list.add(k);
                }
            }
            if (list.size() > 0) {
                table.add(put(put(new JsonObject(), "whichDay", day), "kechengs", list));
            }
        }
        return json(put(ok(), "kechengbiaos", table));
    }

    // ---- life ----

    private Reply card(Call c) {
        JsonObject card = obj("cards").getAsJsonObject(c.q("userId"));
        if (card == null) {
            return json(fail("未查询到一卡通信息"));
        }
        if (!str(card.get("password")).equals(c.q("userPwd"))) {
            return json(put(fail("一卡通密码错误"), "errcode", "9999"));
        }
        long now = System.currentTimeMillis();
        long from;
        switch (c.q("type")) {
            case "today": from = day(0); break;
            case "week": from = now - 7 * DAY; break;
            case "month": from = now - 30 * DAY; break;
            default: return json(fail("查询类型不正确"));
        }
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement e : card.getAsJsonArray("records")) {
            JsonObject r = e.getAsJsonObject();
            String[] hm = str(r.get("time")).split(":");
            long minutes = Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1]);
            long start = day(r.get("daysAgo").getAsInt());
            long date = start + minutes * 60000L;
            if (date > started) {
                date = start + (started - start) * minutes / (24 * 60);
            }
            if (date >= from) {
                JsonObject o = put(new JsonObject(), "date", date);
                o.add("money", r.get("money"));
                o.add("type", r.get("type"));
                records.add(o);
            }
        }
        records.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
        JsonObject o = put(ok(), "poscardid", str(card.get("poscardid")));
        o.add("remainSum", card.get("remainSum"));
        return json(put(o, "record", GSON.toJsonTree(records)));
    }

    private Reply lostFoundList(Call c) {
        String key = c.q("searchStr").trim();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("lostfounds")) {
            JsonObject item = e.getAsJsonObject();
            if (str(item.get("categoryId")).equals(c.q("category"))
                    && ("0".equals(c.q("userId")) || str(item.get("userId")).equals(c.q("userId")))
                    && (key.isEmpty() || str(item.get("title")).contains(key) || str(item.get("description")).contains(key))) {
                JsonObject o = new JsonObject();
                for (String field : LOST_FOUND) {
                    o.addProperty(field, str(item.get(field)));
                }
                if (!item.has("eventDate")) {
                    o.addProperty("eventDate", date(day(item.get("daysAgo").getAsInt())));
                }
                found.add(o);
            }
        }
        return json(put(ok(), "lostfounds", page(found, c.q("startIndex"), c.q("count"))));
    }

    private Reply lostFoundPost(Call c) {
        if (!c.b("categoryId").equals("found") && !c.b("categoryId").equals("lost")) {
            return json(fail("类别不正确"));
        }
        if (c.b("title").isEmpty()) {
            return json(fail("主题不能为空"));
        }
        JsonObject item = new JsonObject();
        for (String field : LOST_FOUND) {
            item.addProperty(field, c.b(field));
        }
        if (c.b("userId").isEmpty()) {
            item.addProperty("userId", c.user);
        }
        for (int i = 1; i <= 3; i++) {
            Upload file = c.files.get("image" + i);
            item.addProperty("pic" + i, file == null ? "" : store(file));
        }
        JsonArray list = new JsonArray();
        list.add(item);
        list.addAll(data.getAsJsonArray("lostfounds"));
        data.add("lostfounds", list);
        return json(ok());
    }

    // ---- notices and news ----

    private Reply noticeTypes(Call c) {
        JsonObject u = user(c.q("userId"));
        if (u == null) {
            return json(fail("用户不存在"));
        }
        JsonArray types = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("noticeTypes")) {
            JsonObject t = e.getAsJsonObject();
            if (t.getAsJsonArray("userTypes").contains(u.get("userType"))) {
                types.add(put(put(new JsonObject(), "typeNo", str(t.get("typeNo"))), "typeName", str(t.get("typeName"))));
            }
        }
        return json(put(ok(), "noticeTypes", types));
    }

    private Reply notices(Call c) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("notices")) {
            JsonObject n = e.getAsJsonObject();
            if (str(n.get("typeid")).equals(c.q("typeid"))) {
                list.add(message(n, null));
            }
        }
        return json(put(ok(), "list", page(list, c.q("start"), c.q("row"))));
    }

    private Reply systemNotices(Call c) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("systemNotices")) {
            list.add(message(e.getAsJsonObject(), "msgId"));
        }
        return json(put(ok(), "list", page(list, c.q("start"), c.q("row"))));
    }

    private JsonObject message(JsonObject n, String idKey) {
        JsonObject o = put(put(new JsonObject(), "msgTitle", str(n.get("msgTitle"))), "msgContent", str(n.get("msgContent")));
        if (idKey != null) {
            o.addProperty(idKey, str(n.get(idKey)));
        }
        return put(o, "msgDate", started - n.get("daysAgo").getAsInt() * DAY);
    }

    private Reply newsList(Call c) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject();
            if (str(n.get("newstypecode")).equals(c.q("newstypecode"))) {
                JsonObject o = put(put(new JsonObject(), "newid", str(n.get("newid"))), "title", str(n.get("title")));
                list.add(put(o, "time", date(day(n.get("daysAgo").getAsInt()))));
            }
        }
        return json(put(ok(), "news", page(list, c.q("start"), c.q("count"))));
    }

    private Reply newsDetail(Call c) {
        for (JsonElement e : data.getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject();
            if (str(n.get("newid")).equals(c.q("newid"))) {
                JsonObject o = put(put(ok(), "newid", str(n.get("newid"))), "newstypecode", str(n.get("newstypecode")));
                o.addProperty("title", str(n.get("title")));
                o.addProperty("time", date(day(n.get("daysAgo").getAsInt())));
                return json(put(o, "content", str(n.get("content"))));
            }
        }
        return json(fail("新闻不存在"));
    }

    // ---- freshmen ----

    private JsonObject freshman(String id) {
        return id == null ? null : obj("freshmen").getAsJsonObject(id);
    }

    /** The freshman a request names in key (body or query), else the session's user. */
    private String ticket(Call c, String key) {
        return !c.b(key).isEmpty() ? c.b(key) : !c.q(key).isEmpty() ? c.q(key) : c.user;
    }

    private Reply registrationArgs() {
        JsonObject a = obj("registrationArgs");
        JsonObject d = new JsonObject();
        for (String kind : new String[]{"online", "offline"}) {
            int from = a.get(kind + "StartDays").getAsInt(), to = a.get(kind + "EndDays").getAsInt();
            d.addProperty(kind + "RegStartDate", date(day(-from)));
            d.addProperty(kind + "RegEndDate", date(day(-to)));
            d.addProperty("is" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "RegValid", from <= 0 && 0 <= to);
        }
        return json(put(ok(), "data", d));
    }

    private Reply freshmanPart(Call c, String part, String[] fields) {
        JsonObject f = freshman(c.q("admissionTicketId"));
        if (f == null) {
            return json(fail("考生号不存在"));
        }
        JsonObject d = f.getAsJsonObject(part);
        if (d == null) {
            d = new JsonObject();
            for (String field : fields) {
                d.addProperty(field, "");
            }
        }
        return json(put(ok(), "data", d.deepCopy()));
    }

    private Reply saveBaseInfo(Call c) {
        JsonObject f = freshman(ticket(c, "admissionTicketId"));
        if (f == null) {
            return json(fail("考生号不存在"));
        }
        JsonObject b = f.getAsJsonObject("baseInfo");
        try {
            for (String key : BASE_INT) {
                if (c.body.containsKey(key)) {
                    b.addProperty(key, Integer.parseInt(c.b(key)));
                }
            }
        } catch (NumberFormatException e) {
            return json(fail("数据格式不正确"));
        }
        for (String key : BASE_TEXT) {
            if (c.body.containsKey(key)) {
                b.addProperty(key, c.b(key));
            }
        }
        return saved(f, "baseInfo");
    }

    private Reply saveFreshmanPart(Call c, String part, String[] fields) {
        JsonObject f = freshman(ticket(c, "admissionTicketId"));
        if (f == null) {
            return json(fail("考生号不存在"));
        }
        JsonObject d = new JsonObject();
        for (String field : fields) {
            String v = c.b(field);
            // dates arrive as "yyyy-MM-dd 00:00:00" and are kept as dates
            d.addProperty(field, field.endsWith("Date") && v.length() > 10 ? v.substring(0, 10) : v);
        }
        f.add(part, d);
        return saved(f, part);
    }

    private Reply saved(JsonObject f, String part) {
        JsonElement name = GSON.toJsonTree(part);
        if (!f.getAsJsonArray("saved").contains(name)) {
            f.getAsJsonArray("saved").add(name);
        }
        return json(ok());
    }

    private Reply registerStatus(Call c) {
        JsonObject f = freshman(c.q("admissionTicketId"));
        if (f == null) {
            return json(fail("考生号不存在"));
        }
        JsonObject status = f.getAsJsonObject("status");
        JsonArray list = new JsonArray();
        for (String type : new String[]{"fill", "fee", "greenChannel", "submitItems", "selectRooms", "checkIn", "selectSpares", "spare"}) {
            boolean done;
            if (type.equals("fill")) {
                done = f.getAsJsonArray("saved").size() == 3;
            } else if (type.equals("selectRooms")) {
                done = f.has("bed");
            } else if (type.equals("selectSpares")) {
                done = f.has("spares");
            } else {
                done = status.has(type) && status.get(type).getAsBoolean();
            }
            list.add(put(put(new JsonObject(), "type", type), "status", done));
        }
        return json(put(ok(), "data", list));
    }

    /**
     * Staff confirmation sent by the app/*.html pages with the session cookie the app gave its WebView: marks fee,
     * greenChannel, submitItems, spare or checkIn done, for a user with that confirmation's permission.
     */
    private Reply confirm(Call c) {
        JsonObject f = freshman(c.b("admissionTicketId"));
        if (f == null) {
            return json(fail("考生号不存在"));
        }
        String permission = CONFIRM_PERMISSIONS.get(c.b("type"));
        if (permission == null) {
            return json(fail("请选择办理项目"));
        }
        if (!Arrays.asList(str(user(c.user).get("permissions")).split(",")).contains(permission)) {
            return json(fail("没有办理该项目的权限"));
        }
        f.getAsJsonObject("status").addProperty(c.b("type"), true);
        return json(ok());
    }

    /** Device registration and binding by the push ids the app sends; each named id is required. */
    private Reply device(Call c, String... required) {
        for (String key : required) {
            if (c.b(key).isEmpty()) {
                return json(fail("缺少参数 " + key));
            }
        }
        return json(ok());
    }

    private Reply registerAddress(Call c) {
        JsonObject a = obj("registerAddresses").getAsJsonObject(c.q("address"));
        return a == null ? json(fail("没有该报到地点信息")) : json(put(ok(), "data", a.deepCopy()));
    }

    private Reply rooms(Call c) {
        if (freshman(c.q("admissionTicketId")) == null) {
            return json(fail("考生号不存在"));
        }
        JsonArray rooms = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("dormitories")) {
            if (!str(e.getAsJsonObject().get("validateBedNo")).isEmpty()) {
                rooms.add(e.deepCopy());
            }
        }
        return json(put(ok(), "rooms", rooms));
    }

    private JsonObject room(String id) {
        for (JsonElement e : data.getAsJsonArray("dormitories")) {
            if (str(e.getAsJsonObject().get("dormitoryId")).equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply booking(Call c) {
        JsonObject f = freshman(ticket(c, "admissionTicketId"));
        if (f == null) {
            return json(fail("只有新生才能选择宿舍"));
        }
        if (f.has("bed")) {
            return json(fail("已选择宿舍，不能重复选择"));
        }
        JsonObject room = room(c.b("dormitoryId"));
        if (room == null) {
            return json(fail("宿舍不存在"));
        }
        List<String> beds = new ArrayList<>(Arrays.asList(str(room.get("validateBedNo")).split(",")));
        if (c.b("bedNo").isEmpty() || !beds.remove(c.b("bedNo"))) {
            return json(fail("该床位已被选择，请重新选择"));
        }
        room.addProperty("validateBedNo", String.join(",", beds));
        f.add("bed", put(put(new JsonObject(), "dormitoryId", c.b("dormitoryId")), "bedNo", c.b("bedNo")));
        return json(ok());
    }

    private Reply provideSpares(Call c) {
        JsonObject f = freshman(c.json == null || !c.json.has("freshmenAdmissionTicketId") ? c.user
                : str(c.json.get("freshmenAdmissionTicketId")));
        if (f == null) {
            return json(fail("考生号不存在"));
        }
        if (f.has("spares")) {
            return json(fail("备品已选择，不能更改"));
        }
        JsonElement spares = c.json == null ? null : c.json.get("spares");
        if (spares != null && spares.isJsonPrimitive()) {
            spares = JsonParser.parseString(spares.getAsString());
        }
        if (spares == null || !spares.isJsonArray() || spares.getAsJsonArray().size() == 0) {
            return json(fail("请选择备品"));
        }
        for (JsonElement e : spares.getAsJsonArray()) {
            boolean known = false;
            for (JsonElement s : data.getAsJsonArray("spares")) {
                known |= str(s.getAsJsonObject().get("id")).equals(str(e.getAsJsonObject().get("spareId")));
            }
            if (!known) {
                return json(fail("备品不存在"));
            }
        }
        f.add("spares", spares.deepCopy());
        return json(ok());
    }

    // ---- calendar ----

    private JsonObject semester() {
        return obj("semester");
    }

    /** Monday of the opening week, the given number of weeks before the week the server started. */
    private long openDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(day(0));
        cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) - 7 * semester().get("openWeeksAgo").getAsInt());
        return cal.getTimeInMillis();
    }

    private int currentWeek() {
        int week = (int) ((System.currentTimeMillis() - openDate()) / (7 * DAY)) + 1;
        return Math.max(1, Math.min(week, semester().get("weeks").getAsInt()));
    }

    private String semesterName() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(openDate());
        int year = cal.get(Calendar.YEAR);
        return cal.get(Calendar.MONTH) >= Calendar.AUGUST ? year + "-" + (year + 1) + "学年第一学期"
                : (year - 1) + "-" + year + "学年第二学期";
    }

    private JsonObject semesterInfo() {
        JsonObject o = new JsonObject();
        o.add("id", semester().get("id"));
        o.addProperty("name", semesterName());
        o.addProperty("openDate", openDate());
        o.add("weeks", semester().get("weeks"));
        return o;
    }

    private Reply calendar(Call c) {
        if (!str(semester().get("id")).equals(c.q("semesterId"))) {
            return json(fail("学期不存在"));
        }
        JsonArray events = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("calendarEvents")) {
            JsonObject ev = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("id", ev.get("id"));
            o.add("title", ev.get("title"));
            o.add("description", ev.get("description"));
            for (String end : new String[]{"start", "end"}) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(openDate());
                cal.add(Calendar.DATE, ev.get(end + "Day").getAsInt());
                o.addProperty(end + "Date", cal.getTimeInMillis());
            }
            events.add(o);
        }
        return json(put(put(ok(), "currentDate", date(System.currentTimeMillis())), "data", events));
    }

    private Reply savePushSetting(Call c) {
        boolean known = false;
        for (JsonElement e : data.getAsJsonArray("calendarEvents")) {
            known |= str(e.getAsJsonObject().get("id")).equals(c.b("eventId"));
        }
        if (!known) {
            return json(fail("事件不存在"));
        }
        if (!c.b("type").equals("1") && !c.b("type").equals("0")) {
            return json(fail("设定类型不正确"));
        }
        obj("pushSettings").addProperty(c.user + ":" + c.b("eventId"), c.b("type"));
        return json(ok());
    }

    // ---- pages, images and uploads ----

    private Reply contentPage(Call c) {
        JsonObject page = obj("contentPages").getAsJsonObject(c.q("type"));
        if (page == null) {
            return html(404, "页面不存在", "<p>页面不存在</p>");
        }
        if (page.has("redirect")) {
            Reply r = new Reply(302, "text/html; charset=utf-8", new byte[0]);
            r.headers.put("Location", "http://" + c.host + "/hicampus/" + str(page.get("redirect")));
            return r;
        }
        StringBuilder body = new StringBuilder(str(page.get("body")));
        if (c.q("type").equals("29") && !c.q("id").isEmpty()) {
            for (JsonElement e : data.getAsJsonArray("spares")) {
                JsonObject s = e.getAsJsonObject();
                if (str(s.get("id")).equals(c.q("id"))) {
                    return html(200, str(s.get("name")), "<p>" + esc(str(s.get("description"))) + "</p><p>规格："
                            + titles(s.getAsJsonArray("specification")) + "</p><p>颜色：" + titles(s.getAsJsonArray("color")) + "</p>");
                }
            }
        } else if (c.q("type").equals("60")) {
            body.append("<ul>");
            for (JsonElement e : data.getAsJsonArray("maintenance")) {
                JsonObject m = e.getAsJsonObject();
                body.append("<li>").append(esc(str(m.get("title")))).append("（").append(esc(str(m.get("address")))).append("）</li>");
            }
            body.append(data.getAsJsonArray("maintenance").size() == 0 ? "<li>暂无报修记录</li></ul>" : "</ul>");
        }
        return html(200, str(page.get("title")), body.toString());
    }

    private static String titles(JsonArray list) {
        List<String> titles = new ArrayList<>();
        for (JsonElement e : list) {
            titles.add(esc(str(e.getAsJsonObject().get("title"))));
        }
        return String.join("、", titles);
    }

    private Reply resource(Call c) {
        JsonObject page = obj("pages").getAsJsonObject(c.path);
        if (page != null) {
            String body = str(page.get("body"));
            if (page.has("confirm")) {
                body += confirmForm(page);
            }
            return html(200, str(page.get("title")), body);
        }
        for (JsonElement e : data.getAsJsonArray("dormitories")) {
            JsonObject room = e.getAsJsonObject();
            String building = str(room.get("buildingName"));
            if (c.path.equals(str(room.get("roomDetailUrl")))) {
                String beds = str(room.get("validateBedNo"));
                return html(200, building + " " + str(room.get("roomNo")) + "室", "<p>房型：" + str(room.get("roomTypeName"))
                        + "</p><p>朝向：" + str(room.get("oriented")) + "</p><p>可选床位：" + (beds.isEmpty() ? "无" : beds) + "</p>");
            }
            if (c.path.equals(str(room.get("buildingDetailUrl")))) {
                StringBuilder body = new StringBuilder("<p>" + str(obj("buildings").get(building)) + "</p><ul>");
                for (JsonElement other : data.getAsJsonArray("dormitories")) {
                    JsonObject r = other.getAsJsonObject();
                    if (building.equals(str(r.get("buildingName")))) {
                        String beds = str(r.get("validateBedNo"));
                        body.append("<li>").append(str(r.get("roomNo"))).append("室 ").append(str(r.get("roomTypeName")))
                                .append("，可选床位 ").append(beds.isEmpty() ? 0 : beds.split(",").length).append(" 个</li>");
                    }
                }
                return html(200, building, body + "</ul>");
            }
        }
        if (images.contains(c.path)) {
            return new Reply(200, "image/png", png(c.path));
        }
        Upload upload = uploads.get(c.path);
        if (upload != null) {
            return new Reply(200, upload.type, upload.bytes);
        }
        return html(404, "页面不存在", "<p>页面不存在</p>");
    }

    /** The staff pages' form: the JS bridge hands over the admission ticket id (getData), and the app's putData posts to app/confirm. */
    private static String confirmForm(JsonObject page) {
        StringBuilder form = new StringBuilder("<p>考生号：<span id=\"sid\"></span></p><form>");
        JsonArray types = page.getAsJsonArray("confirm"), labels = page.getAsJsonArray("labels");
        for (int i = 0; i < types.size(); i++) {
            form.append("<p><label><input type=\"radio\" name=\"type\" value=\"").append(str(types.get(i))).append('"')
                    .append(i == 0 ? " checked" : "").append(">").append(str(labels.get(i))).append("</label></p>");
        }
        return form + "</form><script>\n"
                + "function connect(cb){if(window.WebViewJavascriptBridge){cb(WebViewJavascriptBridge)}else{"
                + "document.addEventListener('WebViewJavascriptBridgeReady',function(){cb(WebViewJavascriptBridge)},false)}}\n"
                + "connect(function(bridge){\n"
                + " if(bridge.init){bridge.init(function(m,r){if(r){r('')}})}\n"
                + " bridge.callHandler('getData','',function(id){window.sid=id;document.getElementById('sid').innerText=id});\n"
                + " bridge.registerHandler('putData',function(data,cb){\n"
                + "  var x=new XMLHttpRequest();x.open('POST','/hicampus/app/confirm');x.setRequestHeader('Content-Type','application/json');\n"
                + "  x.onload=function(){cb(x.responseText)};x.onerror=function(){cb('{\"result\":\"fail\",\"errmsg\":\"提交失败\"}')};\n"
                + "  var t=document.querySelector('input[name=type]:checked');\n"
                + "  x.send(JSON.stringify({admissionTicketId:window.sid||'',type:t?t.value:''}))});\n"
                + "});\n</script>";
    }

    private String store(Upload file) {
        String name = file.name.matches("[\\w.-]+") ? file.name : "image.png";
        String path = "uploads/" + (uploads.size() + 1) + "/" + name;
        uploads.put(path, file);
        return path;
    }

    private void collectImages(JsonElement e) {
        if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(entry -> collectImages(entry.getValue()));
        } else if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::collectImages);
        } else if (e.isJsonPrimitive() && e.getAsString().startsWith("images/") && e.getAsString().endsWith(".png")) {
            images.add(e.getAsString());
        }
    }

    /** A small PNG of one colour, a different colour for each path. */
    private static byte[] png(String path) {
        int w = 64, h = 48, rgb = (path.hashCode() * 0x9E3779B1) & 0x7F7F7F | 0x404040;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(content);
        out.writeBytes(ByteBuffer.allocate(4).putInt(content.length).array());
        out.writeBytes(type.getBytes(ISO_8859_1));
        out.writeBytes(content);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- helpers ----

    private JsonObject obj(String name) {
        return data.getAsJsonObject(name);
    }

    private JsonObject user(String id) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject().get("userId")).equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Start of the day the given number of days before the day the server started (or was reset). */
    private long day(int daysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(started);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, -daysAgo);
        return cal.getTimeInMillis();
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    private static JsonArray page(List<JsonObject> list, String start, String count) {
        int from = Math.max(0, parse(start, 0)), n = Math.max(0, parse(count, 20));
        return GSON.toJsonTree(list.subList(Math.min(from, list.size()), Math.min(from + n, list.size()))).getAsJsonArray();
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject ok() {
        return put(new JsonObject(), "result", "ok");
    }

    private static JsonObject fail(String message) {
        return put(put(new JsonObject(), "result", "fail"), "errmsg", message);
    }

    private static JsonObject put(JsonObject o, String key, Object value) {
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    private static Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8));
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void multipart(byte[] raw, String type, Map<String, String> body, Map<String, Upload> files) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) {
            return;
        }
        String all = new String(raw, ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + m.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(headers, "name"), filename = attribute(headers, "filename");
            Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
            String partType = ct.find() && ct.group(1).trim().startsWith("image/") ? ct.group(1).trim()
                    : filename != null && filename.toLowerCase().matches(".*\\.jpe?g") ? "image/jpeg" : "image/png";
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(ISO_8859_1);
            if (filename == null) {
                body.put(name, new String(bytes, UTF_8));
            } else {
                files.put(name, new Upload(new String(filename.getBytes(ISO_8859_1), UTF_8), partType, bytes));
            }
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
}
