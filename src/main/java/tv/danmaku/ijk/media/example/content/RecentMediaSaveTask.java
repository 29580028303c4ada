/*
 * Records one opened media path in the RecentMedia table on a background thread, updating the row
 * if the url is already stored and inserting one otherwise. It opens its own database helper from
 * the store's context, then closes the cursor and the database.
 */
package tv.danmaku.ijk.media.example.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

public final class RecentMediaSaveTask extends AsyncTask<String, String, Void> {
    final RecentMediaStore store;

    public RecentMediaSaveTask(RecentMediaStore store) {
        this.store = store;
    }

    @Override
    protected final Void doInBackground(String... params) {
        return saveRecent(params);
    }

    private Void saveRecent(String... params) {
        // Only the first argument is used; any others are ignored.
        final String path = params[0];
        ContentValues values = new ContentValues();
        values.put("url", path);
        values.put("last_access", System.currentTimeMillis());
        values.put("name", RecentMediaStore.getFileName(path));
        // An update writes all four values too, so reopening a known url resets its saved position
        // to 0 and refreshes its access time.
        values.put("last_position", 0);

        Cursor cursor = null;

        SQLiteOpenHelper helper = new RecentMediaStore.RecentMediaDbHelper(store.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            cursor = db.query("RecentMedia", null, "url=?", new String[]{path}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                db.update("RecentMedia", values, "url=?", new String[]{path});
            } else {
                db.insert("RecentMedia", null, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();

        return null;
    }
}
