/*
 * Keeps a local SQLite table of notice records, each a type and a group, and lets callers add,
 * remove and list them by type. The constructor opens one writable connection that save, delete
 * and query all share, so closeDB has to be the last call. The inner helper creates the table the
 * first time the database file is opened.
 */
package com.welvoro.hicampus.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvoro.hicampus.entity.NoticeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于与数据库进行通信的类
 */
public class DatabaseManager {
    private static final String DATABASE_NAME = "hicampus.db";
    private static final String TABLE_NAME = "notice";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_GROUP = "groupId";
    /**
     * Projection used by query. It leaves out the _id key, so results carry only type and group.
     */
    private static final String[] COLUMNS = new String[]{COLUMN_TYPE, COLUMN_GROUP};
    private static final int DATABASE_VERSION = 1;

    private DBHelper helper;

    /**
     * Single writable connection, opened in the constructor and reused by every method until
     * closeDB.
     */
    private SQLiteDatabase db;

    public DatabaseManager(Context context){
        helper = new DBHelper(context);
        // Opening here runs DBHelper.onCreate on first use, when the database file does not yet
        // exist.
        db = helper.getWritableDatabase();
    }

    public void save(NoticeInfo notice){
        // The delete and the insert run in one transaction. If either throws, endTransaction rolls
        // both back because setTransactionSuccessful was never reached.
        db.beginTransaction();
        try{
            // 系统消息只保留一条：先删除已有的系统消息记录，再插入
            if ("systemnotice".equals(notice.getType())){
                db.delete(TABLE_NAME,COLUMN_TYPE + " = ?",
                        new String[]{"systemnotice"});
            }
            // The positional VALUES list depends on the column order from onCreate (_id, type,
            // groupId), and null for _id lets AUTOINCREMENT pick the key. Other types are not
            // deduplicated, so saving the same type and group twice leaves two rows.
            db.execSQL("INSERT INTO " + TABLE_NAME + " VALUES(null, ?, ?)",
                    new Object[]{notice.getType(), notice.getGroup()});
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every matching row, not just one. Deleting a notice that was never saved changes
     * nothing.
     */
    public void delete(NoticeInfo notice){
        if ("systemnotice".equals(notice.getType())){  // 系统消息只用消息的类型作为条件删除
            db.delete(TABLE_NAME,COLUMN_TYPE + " = ? ",
                    new String[]{"systemnotice"});
        }else {
            // For other types both type and group must match, so other groups of the same type are
            // kept.
            db.delete(TABLE_NAME,COLUMN_TYPE + " = ? AND " + COLUMN_GROUP + " = ?",
                    new String[]{notice.getType(), notice.getGroup()});
        }
    }

    /**
     * Returns a new list of every row whose type equals the argument, or an empty list if none
     * match. There is no ORDER BY, so the order is whatever SQLite returns. typeName stays unset
     * because it is not stored.
     */
    public List<NoticeInfo> query(String type){
        List<NoticeInfo> noticeList = new ArrayList<NoticeInfo>();
        Cursor c = db.query(TABLE_NAME,COLUMNS, COLUMN_TYPE + " = ?",
                new String[]{type}, null, null, null);
        while(c.moveToNext()){
            NoticeInfo notice = new NoticeInfo();
            notice.setType(c.getString(c.getColumnIndex(COLUMN_TYPE)));
            notice.setGroup(c.getString(c.getColumnIndex(COLUMN_GROUP)));
            noticeList.add(notice);
        }
        c.close();
        return noticeList;
    }

    /**
     * Closes the shared connection. No method reopens it, so this instance cannot be used
     * afterwards.
     */
    public void closeDB(){
        db.close();
    }

    private class DBHelper extends SQLiteOpenHelper{

        public DBHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS keeps a repeat call from failing on a table that is already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    +"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_TYPE +" TEXT, "+ COLUMN_GROUP + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }
}
