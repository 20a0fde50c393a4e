/*
 * Holds the app-wide constants: the server base address, broadcast action and user agent, notice
 * type keys, integer codes for web content pages, user type and permission strings, and the tables
 * that turn permissions or campus entries into labelled menu items with icons. The two permission
 * maps are filled by static blocks when the class loads. The three campus arrays are meant to be
 * read side by side by index.
 */
package com.welvoro.hicampus.util;

import com.welvoro.hicampus.R;

import java.util.HashMap;
import java.util.Map;

public class Consts {
    public static final String TAG = "HiCampus";

    /**
     * Base address of the server; CookieUtils.syncCookie registers the session cookie under this
     * exact string, so the cookie applies to pages loaded from this address.
     */
    public static final String WEB_URL = "http://203.0.113.36/hicampus/";

    /**
     * Intent action string; every sender and receiver of this update broadcast must use the same
     * value.
     */
    public static final String BORADCAST_ACTION = "com.welvoro.hicampus.UPDATE";

    public static final String USER_AGENT = "hicampus-mobile/1.0";

    /**
     * 网络连接错误设置
     */
    public static final String NETWORK_ERROR = "网络连接错误";

    /**
     * 公告分组
     */
    public static final String NOTICE_TYPE_CAMPUS = "campusnotice";//校务公告
    public static final String NOTICE_TYPE_SYSTEM = "systemnotice";//系统公告
    public static final String NOTICE_TYPE_NEWS = "news";//新闻公告
    /**
     * These two keys name the NoticeInfo attributes that JSONTool fills: group comes from the
     * server's category code, and type is one of the constants above (campus for notice menus,
     * news for news menus).
     */
    public static final String NOTICE_GROUP_KEY = "group";//公告分组key
    public static final String NOTICE_TYPE_KEY = "type";//公告类型key

    /**
     * Integer codes that select a web content page; they are not declared in numeric order and
     * skip some values, so any new code must be checked against all existing ones to stay unique.
     */
    public static class WebUrlContentType {
        public static final int REGISTER_SERVER = 0;
        public static final int CAMPUS_INTRO = 1;
        public static final int CAMPUS_LOGO = 2;
        public static final int CAMPUS_LEADER = 3;
        public static final int CAMPUS_SONG = 4;
        public static final int CAMPUS_SIGHT = 5;
        public static final int MAJOR_ARRANGE = 6;
        public static final int CONTACT = 7;
        public static final int WELCOME = 8;
        public static final int SURROUNDING_INTRODUCTION = 9;
        public static final int FRESHMAN_TIPS = 10;//新生须知
        public static final int FRESHMAN_GUIDE = 11;//新生指南
        public static final int FRESHMAN_SERVICE = 12;//校园服务
        public static final int FRESHMAN_CONTACT = 13;//新生咨询联系
        public static final int LOCATION = 14;//地理位置
        public static final int ABOUT = 15;//关于hi,campus
        public static final int SPARE_DETAIL = 29;
        public static final int REGISTER_STATUS = 22;//注册状态
        public static final int BUILDING_INFO = 23;//楼栋
        public static final int APARTMENT_INFO = 24;//宿舍
        public static final int BUILDING_DETAIL_INFO = 20;//宿舍详情
        public static final int ROOM_DETAIL_INFO = 21;//床位详情
        public static final int SPORTS_FACILITIES = 25;//体育场馆
        public static final int LIVE_ENTERTAINMENT = 26;//生活娱乐
        public static final int SURROUNDING_INFO = 27;//周边信息
        public static final int INTO_CAMPUS = 28;
    }

    /**
     * 用户类型
     */
    public static class UserType {
        public static final String TEACHER = "teacher";
        public static final String NEW_STUDENT = "freshmen";
        public static final String STUDENT = "student";
    }

    /**
     * One menu entry: key is the permission string that also keys the FUNCTION maps, name is the
     * label shown, and icon is a drawable resource id.
     */
    public static class Function {
        public String key;
        public String name;
        public int icon;

        public Function(String key, String name, int icon) {
            this.key = key;
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * Permission strings; the study and life maps below use some of them as keys, with separate
     * student and staff keys for the same feature.
     */
    public static class Permission {
        public static final String SCORE = "score";
        public static final String STUDENT_COURSE_SCHEDULE = "studentcourseschedule";
        public static final String MORNING_EXERCISE = "morningexercise";
        public static final String NEW_STUDENT = "newstudent";
        public static final String STAFF_COURSE_SCHEDULE = "staffcourseschedule";
        public static final String DO_NEW_STUDENT = "donewstudent";

        public static final String STUDENT_LOST_AND_FOUND = "studentlostandfound";
        public static final String STUDENT_ONE_CARD = "studentonecard";
        public static final String STAFF_LOST_AND_FOUND = "stafflostandfound";
        public static final String STAFF_ONE_CARD = "staffonecard";

        public static final String NEW_STUDENT_FEE_CONFIRM = "newstudentfeeconfirm";
        public static final String NEW_STUDENT_CHECK_IN_CONFIRM = "newstudentcheckinconfirm";
        public static final String NEW_STUDENT_GREEN_CHANNEL_CONFIRM = "newstudentgreenchannelconfirm";
        public static final String NEW_STUDENT_SUBMIT_ITEMS_CONFIRM = "newstudentsubmititemsconfirm";
        public static final String NEW_STUDENT_SPARES_CONFIRM = "newstudentsparesconfirm";
    }

    /**
     * Study entries keyed by permission string. A HashMap keeps no insertion order, so code that
     * iterates it gets an unspecified order. The map is declared before its static block because
     * static initialisers run in source order.
     */
    public static final Map<String, Function> FUNCTION_STUDY = new HashMap<String, Function>();

    static {
        FUNCTION_STUDY.put(Permission.SCORE, new Function(Permission.SCORE, "成绩单", R.drawable.icon_transcript));
        FUNCTION_STUDY.put(Permission.STUDENT_COURSE_SCHEDULE, new Function(Permission.STUDENT_COURSE_SCHEDULE, "课程表", R.drawable.icon_table));
        FUNCTION_STUDY.put(Permission.MORNING_EXERCISE, new Function(Permission.MORNING_EXERCISE, "早操", R.drawable.icon_exercise));
        FUNCTION_STUDY.put(Permission.NEW_STUDENT, new Function(Permission.NEW_STUDENT, "数字迎新", R.drawable.icon_freshman));

        // Staff keys reuse the student labels and icons; for example, STAFF_COURSE_SCHEDULE and
        // STUDENT_COURSE_SCHEDULE both map to the course table label with icon_table.
        FUNCTION_STUDY.put(Permission.STAFF_COURSE_SCHEDULE, new Function(Permission.STAFF_COURSE_SCHEDULE, "课程表", R.drawable.icon_table));
        FUNCTION_STUDY.put(Permission.DO_NEW_STUDENT, new Function(Permission.DO_NEW_STUDENT, "数字迎新", R.drawable.icon_freshman));
    }

    /**
     * Life entries, filled in the same way as FUNCTION_STUDY and with the same unordered
     * iteration.
     */
    public static final Map<String, Function> FUNCTION_LIFE = new HashMap<String, Function>();

    static {
        FUNCTION_LIFE.put(Permission.STUDENT_LOST_AND_FOUND, new Function(Permission.STUDENT_LOST_AND_FOUND, "失物招领", R.drawable.icon_findlost));
        FUNCTION_LIFE.put(Permission.STUDENT_ONE_CARD, new Function(Permission.STUDENT_ONE_CARD, "一卡通", R.drawable.icon_card));
        FUNCTION_LIFE.put(Permission.STAFF_LOST_AND_FOUND, new Function(Permission.STAFF_LOST_AND_FOUND, "失物招领", R.drawable.icon_findlost));
        FUNCTION_LIFE.put(Permission.STAFF_ONE_CARD, new Function(Permission.STAFF_ONE_CARD, "一卡通", R.drawable.icon_card));
    }

    /**
     * Parallel to FUNCTION_CAMPUS_CONTENT_TYPE and FUNCTION_CAMPUS_ICON: index i of all three
     * arrays describes one entry, so they must keep the same length and order. For example, index
     * 5 pairs the location label with LOCATION (14) and icon_location.
     */
    public static final String[] FUNCTION_CAMPUS_NAME = {"学院LOGO", "学院简介", "现任领导", "学院之歌", "学院风光",
            "地理位置", "专业设置", "联系人"};

    /**
     * Listed in menu order, not numeric order: index 0 is CAMPUS_LOGO (2) and index 1 is
     * CAMPUS_INTRO (1).
     */
    public static final int[] FUNCTION_CAMPUS_CONTENT_TYPE = {
            WebUrlContentType.CAMPUS_LOGO,
            WebUrlContentType.CAMPUS_INTRO,
            WebUrlContentType.CAMPUS_LEADER,
            WebUrlContentType.CAMPUS_SONG,
            WebUrlContentType.CAMPUS_SIGHT,
            WebUrlContentType.LOCATION,
            WebUrlContentType.MAJOR_ARRANGE,
            WebUrlContentType.CONTACT
    };

    public static final int[] FUNCTION_CAMPUS_ICON = {R.drawable.icon_logo, R.drawable.icon_introduction,
            R.drawable.icon_leader, R.drawable.icon_music, R.drawable.icon_scene, R.drawable.icon_location,
            R.drawable.icon_professional, R.drawable.icon_contact};

}
