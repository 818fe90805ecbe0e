package com.mirobex.a2000words;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBWork extends SQLiteOpenHelper {

    // Shipped so that a learn reminder can show a word on a fresh install.
    static final String[] WORDS = {"apple", "house", "water", "friend", "morning"};

    public DBWork(Context context) {
        super(context, "words.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // repeattime: the next repetition, as in DateHelper; empty for a word not yet learned.
        db.execSQL("CREATE TABLE " + Prefs.tbtrans
                + " (_id INTEGER PRIMARY KEY, word TEXT NOT NULL, repeattime TEXT NOT NULL DEFAULT '')");
        for (String word : WORDS) {
            ContentValues values = new ContentValues();
            values.put("word", word);
            db.insert(Prefs.tbtrans, null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one.
    }

    // The earliest repetition time, or null when no word has one.
    public static String getRepeatTime(Context context) {
        return queryString(context, "SELECT MIN(repeattime) FROM " + Prefs.tbtrans + " WHERE repeattime <> ''");
    }

    public static String getRandomWord(Context context, String table) {
        return queryString(context, "SELECT word FROM " + table + " ORDER BY RANDOM() LIMIT 1");
    }

    private static String queryString(Context context, String sql) {
        try (SQLiteDatabase db = new DBWork(context).getReadableDatabase();
             Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
