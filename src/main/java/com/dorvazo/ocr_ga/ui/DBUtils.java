/*
 * Stores OCR records in the table ocr_flow of the app-private database ocr_flow.db. Each static
 * method opens the database, runs one statement or query and closes it again, so no connection is
 * shared between calls. createTable has to run before the others, since they all use the table.
 * Rows are keyed by id and read back as SaveDbData objects.
 */
package com.dorvazo.ocr_ga.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvazo.ocr_ga.model.SaveDbData;

import java.util.ArrayList;
import java.util.List;

public class DBUtils {

    /**
     * The forward reference to TABLE_NAME compiles because it is a compile-time constant inlined
     * into this string.
     */
    private static final String CREATETABLE = "CREATE TABLE " + DBUtils.TABLE_NAME + "(id VARCHAT(64) PRIMARY KEY ,type varchat(10),title varchat(100),createdAt varchat(32),content TEXT)";

    /**
     * The padding spaces keep the name apart from the SQL words it is concatenated between.
     */
    private static final String TABLE_NAME = " ocr_flow ";

    public static void createTable(Context context) {
        SQLiteDatabase database = context.openOrCreateDatabase("ocr_flow.db", Context.MODE_PRIVATE, null);
        database.execSQL(CREATETABLE);
        database.close();
    }

    public static void insert(Context context,String id,String type,String date,String title,String data) {
        SQLiteDatabase database = context.openOrCreateDatabase("ocr_flow.db", Context.MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type);
        values.put("content", data);
        values.put("createdAt", date);
        values.put("title", title);
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so a
        // duplicate id leaves the existing row unchanged.
        database.insert(TABLE_NAME, null, values);
        database.close();
    }

    public static void update(Context context,String id,String data,String title) {
        SQLiteDatabase database = context.openOrCreateDatabase("ocr_flow.db",Context.MODE_PRIVATE,null);
        // Parameters bind in statement order, so data goes to content and id to the key. createdAt
        // is left as inserted, so the row keeps its place in list.
        database.execSQL("update "+TABLE_NAME+" set content =?,title=? where id=?;", new Object[]{data, title, id});
        database.close();
    }

    public static void delete(Context context,String id) {
        String sql = "delete from "+TABLE_NAME+" where id= ?";
        SQLiteDatabase database = context.openOrCreateDatabase("ocr_flow.db",Context.MODE_PRIVATE,null);
        database.execSQL(sql, new Object[]{id});
        database.close();
    }

    public static SaveDbData getById(Context context,String id) {
        SQLiteDatabase database = context.openOrCreateDatabase("ocr_flow.db",Context.MODE_PRIVATE,null);
        Cursor cursor = database.rawQuery("select * from "+TABLE_NAME+" where id=?",new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        // A fresh object is returned even when no row matches, with its fields unset. Because id
        // is the primary key, the loop runs at most once.
        SaveDbData data = new SaveDbData();
        while (!cursor.isAfterLast()) {
            data.setId(cursor.getString(cursor.getColumnIndex("id")));
            data.setContent(cursor.getString(cursor.getColumnIndex("content")));
            data.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            data.setType(cursor.getString(cursor.getColumnIndex("type")));
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return data;
    }

    // page is 1-based; returns the newest entries first
    public static List<SaveDbData> list(Context context, int page, int pageSize) {
        // For page 3 and pageSize 10 the clause reads limit 20 , 10, which skips 20 rows and
        // returns rows 21 to 30.
        String sql = "select id,type,content,createdAt,title from "+TABLE_NAME+" order by createdAt desc limit "+(page-1)*pageSize+" , "+pageSize;
        SQLiteDatabase database = context.openOrCreateDatabase("ocr_flow.db",Context.MODE_PRIVATE,null);
        Cursor cursor = database.rawQuery(sql,null);
        cursor.moveToFirst();
        List<SaveDbData> list = new ArrayList<>(10);
        // On an empty result isAfterLast is already true after moveToFirst, so an empty list comes
        // back.
        while (!cursor.isAfterLast()) {
            SaveDbData data = new SaveDbData();
            data.setId(cursor.getString(cursor.getColumnIndex("id")));
            data.setType(cursor.getString(cursor.getColumnIndex("type")));
            data.setContent(cursor.getString(cursor.getColumnIndex("content")));
            data.setDate(cursor.getString(cursor.getColumnIndex("createdAt")));
            data.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            cursor.moveToNext();
            list.add(data);
        }
        cursor.close();
        database.close();
        return list;
    }

    public static void deleteAll(Context context) {
        SQLiteDatabase database = context.openOrCreateDatabase("ocr_flow.db",Context.MODE_PRIVATE,null);
        // Removes every row but keeps the table, so insert still works afterwards without calling
        // createTable again.
        database.execSQL("delete from "+TABLE_NAME);
        database.close();
    }

}
