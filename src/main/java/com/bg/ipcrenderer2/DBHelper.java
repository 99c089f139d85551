/*
 * Opens or creates the SQLite database matter.db, which holds a single table "matter" with an
 * autoincrement _id and a text name. onCreate builds the table the first time the database is
 * opened. When VERSION is raised, onUpgrade drops and recreates the table, so every existing row
 * is lost.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final String DB_NAME = "matter.db";
    private static final String TABLE_NAME = "matter";
    private static final String SQL_CREATE = "create table matter("
            + "_id integer primary key autoincrement,"
            + "name text)";
    private static final String SQL_DROP = "drop table if exists matter";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建表
        db.execSQL(SQL_CREATE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 删除数据表
        db.execSQL(SQL_DROP);
        // 创建表
        db.execSQL(SQL_CREATE);
    }
}
