/*
 * Gives the app one lazily created xUtils DbUtils for recruit.db and, on a version bump, drops the
 * tables whose layout changed. Each drop block is keyed to the old version, so an upgrade from
 * version 3 runs all four blocks, while one from version 10 drops only the last two tables.
 */
package com.solnevan.android.common;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.DbUtils;

public class DB {

    public static final String TAG = DB.class.getCanonicalName();

    public static final int DB_VERSION = 13;
    public static final String DB_NAME = "recruit.db";
    /**
     * volatile lets the double-checked locking in getDb publish a fully built instance to other
     * threads.
     */
    private static volatile DbUtils dbUtils;

    /**
     * 获取DbUtils
     */
    public static DbUtils getDb() {
        if (dbUtils == null) {
            synchronized (DB.class) {
                if (dbUtils == null) {
                    // Takes its context from Recruit.getInstance(), so this must not run before
                    // the application object exists.
                    dbUtils = DbUtils.create(Recruit.getInstance(), DB_NAME, DB_VERSION, new UpgradeListener());
                }
            }
        }

        return dbUtils;
    }

    private static class UpgradeListener implements DbUtils.DbUpgradeListener {

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion > oldVersion) {
                if (oldVersion < 4) {
                    db.execSQL("DROP TABLE IF EXISTS save_jobs");
                    Log.i(TAG, "Drop Table save_jobs");
                }
                if (oldVersion < 9) {
                    db.execSQL("DROP TABLE IF EXISTS apply_jobs");
                    Log.i(TAG, "Drop Table apply_jobs");
                    db.execSQL("DROP TABLE IF EXISTS call_apply_log");
                    Log.i(TAG, "Drop Table call_apply_log");
                }
                if (oldVersion < 12) {
                    db.execSQL("DROP TABLE IF EXISTS latest_employment_item");
                }
                // Raising DB_VERSION needs a matching oldVersion block here; tables not listed are
                // kept as they are.
                if (oldVersion < 13) {
                    db.execSQL("DROP TABLE IF EXISTS keyword_for_search");
                }
            }
        }
    }

}
