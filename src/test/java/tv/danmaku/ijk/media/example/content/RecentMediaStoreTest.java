/*
 * Robolectric tests for RecentMediaStore, which keeps one RecentMedia row per url with a name,
 * last position, access time, subtitle and translated-subtitle flag. Rows are written through
 * RecentMediaSaveTask (record) and the store's setters. They are read back through the store's
 * getters or straight from SQLite with rows(). rows() and execSQL() each open their own
 * RecentMediaDbHelper and close it afterwards. The tests set last_position through raw SQL.
 */
package tv.danmaku.ijk.media.example.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentMediaStoreTest {
    /**
     * The stored name is the text after the last slash, so these give "clip.mp4" and "movie.mkv".
     */
    private static final String URL = "http://host/media/clip.mp4";
    private static final String OTHER = "/sdcard/movie.mkv";

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecentMediaStore store = new RecentMediaStore(context);

    private void record(String url) throws Exception {
        // get() blocks until the background save has finished, so the reads that follow see the
        // row.
        new RecentMediaSaveTask(store).execute(url).get();
    }

    /** Each row of RecentMedia for the url, as "name last_position has-last_access subtitle trans_subtitle". */
    private String rows(String url) {
        StringBuilder rows = new StringBuilder();
        SQLiteDatabase db = new RecentMediaStore.RecentMediaDbHelper(context).getReadableDatabase();
        // "last_access > 0" turns the changing timestamp into a fixed 1 or 0, and a NULL text
        // column prints as "null" because getString returns null and StringBuilder appends it as
        // that word.
        try (Cursor cursor = db.rawQuery("SELECT name, last_position, last_access > 0, subtitle, trans_subtitle"
                + " FROM RecentMedia WHERE url=?", new String[]{url})) {
            while (cursor.moveToNext())
                rows.append(cursor.getString(0)).append(' ').append(cursor.getInt(1)).append(' ')
                        .append(cursor.getInt(2)).append(' ').append(cursor.getString(3)).append(' ')
                        .append(cursor.getString(4)).append(';');
        }
        db.close();
        return rows.toString();
    }

    private void execSQL(String sql, Object... args) {
        SQLiteDatabase db = new RecentMediaStore.RecentMediaDbHelper(context).getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    @Test
    public void recordsPlayedMedia() throws Exception {
        record(URL);
        assertEquals("clip.mp4 0 1 null null;", rows(URL));
    }

    @Test
    public void recordingAgainKeepsOneRowResetsPositionAndKeepsSubtitle() throws Exception {
        // After a subtitle, the switch and a position of 5000 are set, recording again must leave
        // one row with the position back at 0 while the subtitle and the switch stay.
        record(URL);
        store.saveSubtitle(URL, "clip.srt");
        store.saveTransSubtitle(URL, true);
        execSQL("UPDATE RecentMedia SET last_position=? WHERE url=?", 5000, URL);
        record(URL);
        assertEquals("clip.mp4 0 1 clip.srt 1;", rows(URL));
    }

    @Test
    public void resumesLastPosition() throws Exception {
        record(URL);
        execSQL("UPDATE RecentMedia SET last_position=? WHERE url=?", 42000, URL);
        assertEquals(42000, store.getLastPosition(URL));
        // An unknown url gives 0 rather than failing.
        assertEquals(0, store.getLastPosition(OTHER));
    }

    @Test
    public void remembersSubtitle() throws Exception {
        record(URL);
        store.saveSubtitle(URL, "/sdcard/clip.srt");
        assertEquals("/sdcard/clip.srt", store.getSubtitle(URL));
        assertNull(store.getSubtitle(OTHER));
    }

    @Test
    public void remembersTransSubtitleSwitch() throws Exception {
        record(URL);
        store.saveTransSubtitle(URL, true);
        assertTrue(store.isTransSubtitle(URL));
        store.saveTransSubtitle(URL, false);
        assertFalse(store.isTransSubtitle(URL));
    }

    @Test
    public void savingSubtitleOrSwitchForUnknownUrlInsertsRow() {
        // Saving a subtitle for a url never recorded creates its row with name and access time
        // filled in; trans_subtitle stays NULL, which isTransSubtitle reads as false.
        store.saveSubtitle(URL, "clip.srt");
        assertEquals("clip.mp4 0 1 clip.srt null;", rows(URL));
        assertFalse(store.isTransSubtitle(URL));
        store.saveTransSubtitle(OTHER, true);
        assertEquals("movie.mkv 0 1 null 1;", rows(OTHER));
    }

    @Test
    public void forgetsMediaAndKeepsOthers() throws Exception {
        record(URL);
        record(OTHER);
        store.saveSubtitle(URL, "clip.srt");
        // With no WHERE clause both rows get 1000, so OTHER still reading 1000 after the delete
        // shows the delete touches only URL.
        execSQL("UPDATE RecentMedia SET last_position=?", 1000);
        store.delete(URL);
        assertNull(store.getSubtitle(URL));
        assertEquals(0, store.getLastPosition(URL));
        assertEquals(1000, store.getLastPosition(OTHER));
    }

    @Test
    public void listsRecentMediaWithIdColumn() throws Exception {
        record(URL);
        record(OTHER);
        SQLiteDatabase db = new RecentMediaStore.RecentMediaDbHelper(context).getReadableDatabase();
        try (Cursor cursor = db.query("RecentMedia", RecentMediaStore.COLUMNS, null, null, null, null, "url")) {
            assertTrue(cursor.getColumnIndex("_id") >= 0);
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("2 " + OTHER + " movie.mkv", cursor.getString(0) + " "
                    + cursor.getString(cursor.getColumnIndex("url")) + " "
                    + cursor.getString(cursor.getColumnIndex("name")));
            cursor.moveToNext();
            assertEquals("1 " + URL + " clip.mp4", cursor.getString(0) + " "
                    + cursor.getString(cursor.getColumnIndex("url")) + " "
                    + cursor.getString(cursor.getColumnIndex("name")));
        }
        db.close();
    }

    @Test
    public void fileNameIsEmptyWithoutSlashOrAfterTrailingSlash() {
        // getFileName takes the text after the last slash, so no slash at all or a trailing slash
        // gives an empty name.
        assertEquals("", RecentMediaStore.getFileName("clip.mp4"));
        assertEquals("", RecentMediaStore.getFileName("http://host/media/"));
    }

    /**
     * Writes a database in the older schema, without trans_subtitle, and stamps it with the given
     * version, so that the store's helper runs its upgrade on the next open.
     */
    private void createOldDatabase(int version) {
        SQLiteDatabase db = context.openOrCreateDatabase("RecentMedia.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE RecentMedia (id long primary key, url text, name text, last_access long,"
                + " last_position int, subtitle text)");
        db.execSQL("INSERT INTO RecentMedia (url, name, last_position, subtitle) VALUES (?, 'clip.mp4', 7, 'a.srt')",
                new Object[]{URL});
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeKeepsVersion8RowsAndRecreatesOlderTable() {
        // From version 8 the old row survives with its subtitle and position, and the new switch
        // can still be set on it.
        createOldDatabase(8);
        store.saveTransSubtitle(URL, true);
        assertEquals("a.srt", store.getSubtitle(URL));
        assertTrue(store.isTransSubtitle(URL));
        assertEquals(7, store.getLastPosition(URL));

        // Deleting the file lets createOldDatabase start from an empty database again.
        context.deleteDatabase("RecentMedia.db");
        // From version 7 the table is recreated, so the old row is gone and the getters fall back
        // to null and 0.
        createOldDatabase(7);
        assertNull(store.getSubtitle(URL));
        assertEquals(0, store.getLastPosition(URL));
    }
}
