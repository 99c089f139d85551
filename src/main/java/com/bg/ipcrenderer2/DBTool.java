/*
 * Stores file names in the "matter" table through a DBHelper and hands them back as DownloadInfo
 * objects that carry only a name, with empty path and url. replaceInfo combines findInfo with
 * updataInfo or insertInfo to write a row keyed by name. closeDb releases the helper once callers
 * are done.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库相关工具接口
 *
 */
public class DBTool
{
	private DBHelper dbHelper;

	public DBTool(Context context)
	{
		dbHelper = new DBHelper(context);
	}

	// 获取全部DownloadInfo
	public List<DownloadInfo> getInfos()
	{
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Reads only the name column, ordered by name. Each DownloadInfo gets empty path and url,
		// and its constructor also sets fuid to the same name.
		Cursor cursor = db.rawQuery(
				"select name from matter order by name" , new String[]
				{});
		while (cursor.moveToNext())
		{
			list.add( new DownloadInfo(cursor.getString(0), "", "") );
		}
		cursor.close();
		return list;
	}

	// 查找特定名称的DownloadInfo
	public DownloadInfo findInfo(String name)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select name from matter where name=? limit 1" ,
				new String[] {name});
		DownloadInfo info = null;
		// With limit 1 there is at most one row. Null means no match, which replaceInfo relies on
		// to choose an insert.
		if (cursor.moveToNext())
		{
			info = new DownloadInfo(cursor.getString(0), "", "");
		}
		cursor.close();
		return info;
	}

	// 插入DownloadInfo
	public void insertInfo(DownloadInfo info)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("insert into matter(name) values (?)" ,
				new Object[] {info.getName()});
	}

	// 更新DownloadInfo
	public void updataInfo(DownloadInfo info)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("update matter set name=? where name=?" , new Object[]
		{ info.getName(), info.getName() });
	}

	// 替换DownloadInfo
	public void replaceInfo(DownloadInfo info)
	{
		// The lookup and the write are two separate statements, so two callers racing on a new
		// name can each see no row and both insert.
		if (findInfo(info.getName()) != null)
		{
			updataInfo(info);
		} else
		{
			insertInfo(info);
		}
	}

	// 删除DownloadInfo
	public void delete(String path)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every row whose name equals the given string. A string that matches nothing
		// leaves the table unchanged.
		db.delete("matter", "name=?" , new String[] {path});
	}

	// 关闭数据库
	public void closeDb()
	{
		dbHelper.close();
	}
}
