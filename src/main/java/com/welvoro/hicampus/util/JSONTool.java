/*
 * Turns server JSON responses into the app's entity objects, with one static method for each
 * response shape. Fields are read with the throwing get methods, so a missing or mistyped key
 * stops the whole parse with JSONException instead of skipping that entry. List parsers walk one
 * array, or an array of nested arrays for schedules and multi-term scores, and return a flat list
 * in server order. The menu parsers tag each NoticeInfo with a type constant from Consts, so
 * callers can tell campus notices from news.
 */
package com.welvoro.hicampus.util;

import com.welvoro.hicampus.entity.CourseInfo;
import com.welvoro.hicampus.entity.FoundLostInfo;
import com.welvoro.hicampus.entity.NewsDetailInfo;
import com.welvoro.hicampus.entity.NoticeDetailInfo;
import com.welvoro.hicampus.entity.NoticeInfo;
import com.welvoro.hicampus.entity.PostCardInfo;
import com.welvoro.hicampus.entity.ScoreInfo;
import com.welvoro.hicampus.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTool {

    private static final String TAG = "JSONTool";

    /**
     * 解析课程信息
     */
    public static List<CourseInfo> parseCourseInfo(JSONObject object) throws JSONException {
        List<CourseInfo> list = new ArrayList<CourseInfo>();
        // Expects an array of day objects, each with a whichDay label and its own kechengs array.
        // The two loops flatten every course of every day into one list.
        JSONArray arrays = object.getJSONArray("kechengbiaos");
        for (int i = 0; i < arrays.length(); i++) {
            JSONObject obj = arrays.getJSONObject(i);
            String whichDay = obj.getString("whichDay");
            JSONArray jsonArray = obj.getJSONArray("kechengs");
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject o = jsonArray.getJSONObject(j);
                String kcm = o.getString("kechengming");
                String jc = o.getString("jieci");
                String room = o.getString("room");
                String teacher = o.getString("teacher");
                String period = o.getString("xueshi");
                String credit = o.getString("xuefen");
                String studentNum = o.getString("xueshengshu");
                String studyWeek = o.getString("shangkezhou");

                CourseInfo courseInfo = new CourseInfo();
                courseInfo.setPeriod(period);
                courseInfo.setCredit(credit);
                courseInfo.setStudentNum(studentNum);
                courseInfo.setStudyWeek(studyWeek);
                courseInfo.setClassRoom(room);
                courseInfo.setCourseName(kcm);
                courseInfo.setTeacher(teacher);
                // week2Int maps the day label to 1 (Monday) through 7 (Sunday), and any other
                // label to 0.
                courseInfo.setWeek(week2Int(whichDay));
                // jieci holds period numbers separated by spaces: "3 4" splits into ["3","4"],
                // giving start 3 and span 2. The first token must parse as an int; otherwise
                // parseInt throws NumberFormatException, which is unchecked and not a
                // JSONException.
                String[] str = jc.trim().split(" ");
                courseInfo.setStart(Integer.parseInt(str[0]));
                courseInfo.setSpan(str.length);

                list.add(courseInfo);
            }
        }
        return list;
    }

    /**
     * currentTerm selects the response shape. True means one term at the top level (xueqi plus a
     * chengji array). False means a chengjis array whose items each carry their own xueqi and
     * chengji. Both shapes produce flat ScoreInfo rows that repeat the term on every course.
     */
    public static List<ScoreInfo> parseScoreInfo(JSONObject response, boolean currentTerm) throws JSONException {
        List<ScoreInfo> list = new ArrayList<ScoreInfo>();
        if (currentTerm) {
            String term = response.getString("xueqi");
            JSONArray jsonArray = response.getJSONArray("chengji");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = jsonArray.getJSONObject(i);
                String kechengming = o.getString("kechengming");
                String kechengchengji = o.getString("kechengchengji");

                ScoreInfo info = new ScoreInfo(term, kechengming, kechengchengji);
                list.add(info);
            }
        } else {
            JSONArray jsonArray = response.getJSONArray("chengjis");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String term = obj.getString("xueqi");
                JSONArray array = obj.getJSONArray("chengji");
                for (int k = 0; k < array.length(); k++) {
                    JSONObject o = array.getJSONObject(k);
                    String kechengming = o.getString("kechengming");
                    String kechengchengji = o.getString("kechengchengji");

                    ScoreInfo info = new ScoreInfo(term, kechengming, kechengchengji);
                    list.add(info);
                }
            }
        }
        return list;
    }

    /**
     * Reads the card id and balance, then appends each record through addRecord in array order.
     */
    public static PostCardInfo parsePostCardInfo(JSONObject obj) throws JSONException {
        PostCardInfo info = new PostCardInfo();
        info.setPostCardId(obj.getString("poscardid"));
        info.setRemainSum(obj.getDouble("remainSum"));
        JSONArray array = obj.getJSONArray("record");
        for (int i = 0; i < array.length(); i++) {
            PostCardInfo.Record record = new PostCardInfo.Record();
            JSONObject o = array.optJSONObject(i);
            record.date = o.getLong("date");
            record.money = o.getDouble("money");
            record.type = o.getString("type");
            info.addRecord(record);
        }
        return info;
    }

    /**
     * Only exact string matches count: a label with surrounding spaces or any other spelling falls
     * through to 0.
     */
    private static int week2Int(String week) {
        return "周一".equals(week) ? 1 : "周二".equals(week) ? 2 :
                "周三".equals(week) ? 3 : "周四".equals(week) ? 4 : "周五".equals(week) ? 5 :
                        "周六".equals(week) ? 6 : "周日".equals(week) ? 7 : 0;
    }

    /**
     * 解析公告分类
     */
    public static List<NoticeInfo> parseNoticeMenuInfo(JSONObject response) throws JSONException {
        List<NoticeInfo> list = new ArrayList<NoticeInfo>();
        // Each notice category becomes a NoticeInfo whose group is the server's typeNo and whose
        // type is always NOTICE_TYPE_CAMPUS.
        JSONArray jsonArray = response.getJSONArray("noticeTypes");
        for(int i=0;i<jsonArray.length();i++){
            NoticeInfo info = new NoticeInfo();
            JSONObject obj = jsonArray.getJSONObject(i);
            info.setGroup(obj.getString("typeNo"));
            info.setTypeName(obj.getString("typeName"));
            info.setType(Consts.NOTICE_TYPE_CAMPUS);
            list.add(info);
        }
        return list;
    }

    /**
     * 校务公告解析
     */
    public static ArrayList<NoticeDetailInfo> parseNoticeList(JSONObject response) throws JSONException {
        ArrayList<NoticeDetailInfo> list = new ArrayList<NoticeDetailInfo>();
        // Reads the title, body and msgDate of each item in the list array; msgDate is read as a
        // long, and the returned ArrayList keeps server order.
        JSONArray jsonArray = response.getJSONArray("list");
        for(int i=0;i<jsonArray.length();i++){
            NoticeDetailInfo info = new NoticeDetailInfo();
            JSONObject obj = jsonArray.getJSONObject(i);
            info.setMsgContent(obj.getString("msgContent"));
            info.setMsgDate(obj.getLong("msgDate"));
            info.setMsgTitle(obj.getString("msgTitle"));
            list.add(info);
        }
        return list;
    }

    /**
     * 用户信息解析
     */
    public static UserInfo parseUserInfo(JSONObject response) throws JSONException {
        // Every field is required: if one key is absent, JSONException is thrown and no partial
        // UserInfo is returned.
        UserInfo info = new UserInfo();
        info.setAcademy(response.getString("fenyuan"));
        info.setClass(response.getString("banji"));
        info.setCreatDate(response.getString("createDate"));
        info.setHeadPhoto(response.getString("zhaopian"));
        info.setMobile(response.getString("mobile"));
        info.setName(response.getString("xingming"));
        info.setProfessional(response.getString("zhuanye"));
        info.setSex(response.getString("xingbie"));
        info.setStudentId(response.getString("xuehao"));
        return info;
    }

    /**
     * 失物招领解析
     */
    public static ArrayList<FoundLostInfo> parseLostFoundInfo(JSONObject response) throws JSONException {
        ArrayList<FoundLostInfo> list = new ArrayList<FoundLostInfo>();
        JSONArray jsonArray = response.getJSONArray("lostfounds");
        for(int i=0;i<jsonArray.length();i++){
            FoundLostInfo info = new FoundLostInfo();
            JSONObject obj = jsonArray.getJSONObject(i);
            info.setUserId(obj.getString("userId"));
            info.setCategoryId(obj.getString("categoryId"));
            info.setDescription(obj.getString("description"));
            info.setEventDate(obj.getString("eventDate"));
            info.setEventPosition(obj.getString("eventPosition"));
            info.setTelphone(obj.getString("telephone"));
            info.setTitle(obj.getString("title"));
            info.setItemType(obj.getString("itemType"));
            // The three picture slots are added in order, pic1 to pic3, and all three keys must be
            // present in each item.
            info.addImages(obj.getString("pic1"));
            info.addImages(obj.getString("pic2"));
            info.addImages(obj.getString("pic3"));
            list.add(info);
        }
        return list;
    }

    /**
     * Same shape as parseNoticeMenuInfo, but reads the news array and tags each entry
     * NOTICE_TYPE_NEWS, with newstypecode as its group.
     */
    public static List<NoticeInfo> parseNewsMenuInfo(JSONObject response) throws JSONException {
        List<NoticeInfo> list = new ArrayList<NoticeInfo>();
        JSONArray newsArray = response.getJSONArray("news");
        for(int i=0;i<newsArray.length();i++){
            NoticeInfo info = new NoticeInfo();
            JSONObject obj = newsArray.getJSONObject(i);
            info.setType(Consts.NOTICE_TYPE_NEWS);
            info.setGroup(obj.getString("newstypecode"));
            info.setTypeName(obj.getString("newstypename"));
            list.add(info);
        }
        return list;
    }

    /**
     * group is not in the payload: the caller passes the category it requested, and every returned
     * item is stamped with it.
     */
    public static ArrayList<NewsDetailInfo> parseNewsList(JSONObject response, String group) throws JSONException {
        ArrayList<NewsDetailInfo> list = new ArrayList<NewsDetailInfo>();
        JSONArray array = response.getJSONArray("news");
        for(int i=0;i<array.length();i++){
            JSONObject obj = array.getJSONObject(i);
            NewsDetailInfo info = new NewsDetailInfo();
            info.setNewGroup(group);
            info.setNewId(obj.getString("newid"));
            info.setNewTime(obj.getString("time"));
            info.setNewTitle(obj.getString("title"));
            list.add(info);
        }
        return list;
    }
}
