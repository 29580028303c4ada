/*
 * Keeps per-url playback history in an SQLite table: last access time, saved position, chosen
 * subtitle and a subtitle flag. Every instance method opens a fresh helper and database, works on
 * rows keyed by the url column, then closes the cursor and the database. The save methods share
 * one pattern: update the existing row if the url is present, else insert a full row with a name
 * derived from the url and position 0. The nested helper owns the schema and its upgrade path.
 */
package tv.danmaku.ijk.media.example.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

@SuppressWarnings("HardCodedStringLiteral")
public final class RecentMediaStore {
    /**
     * Aliases id as _id, the column name Android cursor adapters expect, while keeping id itself
     * available.
     */
    public static final String[] COLUMNS = {"id as _id", "id", "url", "name", "last_access", "last_position", "subtitle"};
    public Context context;

    public RecentMediaStore(Context context) {
        // Keeping the application context rather than the one passed in means the store does not
        // hold on to a shorter-lived component such as an activity.
        this.context = context.getApplicationContext();
    }

    public final void delete(String path) {
        SQLiteOpenHelper helper = new RecentMediaDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes every row with this url; finding no match is not an error.
        db.delete("RecentMedia", "url=?", new String[]{path});
        db.close();
    }

    public final int getLastPosition(String url) {
        int lastPos = 0;
        Cursor cursor = null;
        SQLiteOpenHelper helper = new RecentMediaDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            cursor = db.query("RecentMedia", new String[]{"last_position"}, "url=?", new String[]{url}, null, null, null);
            // With no row for the url the result stays 0; with several rows, the first one
            // returned wins.
            if (cursor != null && cursor.moveToFirst()) {
                lastPos = cursor.getInt(cursor.getColumnIndex("last_position"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return lastPos;
    }

    public final void saveSubtitle(String url, String subtitle) {
        ContentValues values = new ContentValues();
        values.put("subtitle", subtitle);

        Cursor cursor = null;
        SQLiteOpenHelper helper = new RecentMediaDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            cursor = db.query("RecentMedia", null, "url=?", new String[]{url}, null, null, null);
            // An existing row only has its subtitle changed; its position and access time are
            // kept.
            if (cursor != null && cursor.getCount() > 0) {
                db.update("RecentMedia", values, "url=?", new String[]{url});
            } else {
                // Otherwise the inserted row looks like a freshly recorded one, with the current
                // time and position 0.
                values.put("url", url);
                values.put("last_access", System.currentTimeMillis());
                values.put("name", getFileName(url));
                values.put("last_position", 0);
                db.insert("RecentMedia", null, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
    }

    public final String getSubtitle(String url) {
        String subtitle = null;

        Cursor cursor = null;
        SQLiteOpenHelper helper = new RecentMediaDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            cursor = db.query("RecentMedia", new String[]{"subtitle"}, "url=?", new String[]{url}, null, null, null);
            // Returns null when the url has no row.
            if (cursor != null && cursor.moveToFirst()) {
                subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return subtitle;
    }

    public final void saveTransSubtitle(String url, boolean trans) {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0 because SQLite has no boolean type; isTransSubtitle reads any value
        // above 0 as true.
        values.put("trans_subtitle", trans ? 1 : 0);

        Cursor cursor = null;
        SQLiteOpenHelper helper = new RecentMediaDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            cursor = db.query("RecentMedia", null, "url=?", new String[]{url}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                db.update("RecentMedia", values, "url=?", new String[]{url});
            } else {
                values.put("url", url);
                values.put("last_access", System.currentTimeMillis());
                values.put("name", getFileName(url));
                values.put("last_position", 0);
                db.insert("RecentMedia", null, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
    }

    public final boolean isTransSubtitle(String url) {
        // Defaults to false when the url has no row.
        boolean trans = false;

        Cursor cursor = null;
        SQLiteOpenHelper helper = new RecentMediaDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            cursor = db.query("RecentMedia", new String[]{"trans_subtitle"}, "url=?", new String[]{url}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                trans = cursor.getInt(cursor.getColumnIndex("trans_subtitle")) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return trans;
    }
    
    public static String getFileName(String url) {
        String fileName = null;
        int lastIndex = url.lastIndexOf('/');
        if (lastIndex >= 0)
            fileName = url.substring(lastIndex + 1);
        return TextUtils.isEmpty(fileName) ? "" : fileName;
    }

    /**
     * A new instance is created for each call and is not cached.
     */
    public static final class RecentMediaDbHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes the framework call onUpgrade with the old and new values the
         * next time the database is opened.
         */
        private static final int DATABASE_VERSION = 9;
        private static final String DATABASE_NAME = "RecentMedia.db";

        public RecentMediaDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            // Columns must match what onUpgrade gives upgraded databases, so fresh and upgraded
            // installs share one schema. Only "integer primary key" makes id the rowid, so each
            // inserted row gets an id.
            String TABLE_CREATE = " CREATE TABLE RecentMedia (" +
                    "id integer primary key" +
                    ", url text" +
                    ", name text" +
                    ", last_access long" +
                    ", last_position int" +
                    ", subtitle text" +
                    ", trans_subtitle int" +
                    ")";
            database.execSQL(TABLE_CREATE);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldversion, int currentversion) {
            // Versions 8+ only lack the trans_subtitle column; anything older is recreated
            if (oldversion >= 8 && currentversion == 9) {
                // For example, a version-8 database gains the column and keeps its rows.
                database.execSQL("ALTER TABLE RecentMedia ADD COLUMN trans_subtitle int");
            } else {
                // Any other path, such as an upgrade from version 7, discards all stored history
                // before rebuilding.
                database.execSQL("DROP TABLE IF EXISTS RecentMedia");
                onCreate(database);
            }
        }
    }
}
