/*
 * Robolectric tests for FileListLoader, which turns a folder into a Cursor of rows. Each test
 * builds files in a temporary folder, runs the loader through load() and checks each row as text
 * from row(). The columns checked are id, name, path, a folder flag and a subtitle flag.
 */
package tv.danmaku.ijk.media.example.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileListLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Cursor load(File dir) {
        // A one-element array lets the lambda hand back the delivered cursor, because a local
        // captured by a lambda must be effectively final.
        final Cursor[] result = new Cursor[1];
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        looper.idle();
        FileListLoader loader = new FileListLoader(RuntimeEnvironment.getApplication(), dir.getPath());
        loader.registerListener(0, (l, data) -> result[0] = (Cursor) data);
        loader.startLoading();
        // The support loader's waitForLoader() returns only after the result reached the main
        // thread, so wait for the background task to post it instead.
        looper.poll(10000);
        // poll only waits until a message arrives; idle then runs it, which calls the listener, so
        // result[0] is set before it is read and stays null if nothing came.
        looper.idle();
        return result[0];
    }

    private static String row(Cursor cursor) {
        // Joins columns 0 to 4 with spaces, for example "2 A.mp4 <dir>/A.mp4 0 0".
        return cursor.getLong(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " "
                + cursor.getInt(3) + " " + cursor.getInt(4);
    }

    @Test
    public void browsesFolderWithFoldersFirstAndNamesIgnoringCase() throws Exception {
        File dir = folder.getRoot();
        folder.newFolder("zoo");
        folder.newFile("b.mp4");
        folder.newFile("A.mp4");
        folder.newFile("Clip.SRT");
        folder.newFile(".hidden");
        // The ".." row is expected first with id 0, then folders before files, with files sorted
        // ignoring case (A, b, Clip) and ".hidden" left out; only the .SRT file has 1 in the last
        // column, so the subtitle check ignores case.
        String[] expected = {
                "0 .. " + new File(dir, "..") + " 1 0",
                "1 zoo " + new File(dir, "zoo") + " 1 0",
                "2 A.mp4 " + new File(dir, "A.mp4") + " 0 0",
                "3 b.mp4 " + new File(dir, "b.mp4") + " 0 0",
                "4 Clip.SRT " + new File(dir, "Clip.SRT") + " 0 1",
        };
        try (Cursor cursor = load(dir)) {
            assertEquals(expected.length, cursor.getCount());
            for (String line : expected) {
                cursor.moveToNext();
                assertEquals(line, row(cursor));
            }
        }
    }

    @Test
    public void parentRowIsMissingAtRootAndAloneForUnlistableFolder() {
        // At "/" there is no parent, so no row may be named "..".
        try (Cursor cursor = load(new File("/"))) {
            while (cursor.moveToNext())
                assertNotEquals("..", cursor.getString(1));
        }
        // A folder that does not exist cannot be listed, yet the cursor still holds exactly the
        // ".." row, flagged as a folder.
        try (Cursor cursor = load(new File(folder.getRoot(), "missing"))) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("..", cursor.getString(1));
            assertEquals(1, cursor.getInt(3));
        }
    }

    @Test
    public void subtitleFlagFollowsTextAfterLastDot() throws Exception {
        folder.newFile("Movie.SRT");
        folder.newFile("movie.srt.txt");
        try (Cursor cursor = load(folder.getRoot())) {
            // Position 0 is "..", so the files start at 1; "Movie.SRT" sorts first because it is a
            // prefix of "movie.srt.txt" when case is ignored, and the second file is not flagged
            // because its text after the last dot is "txt".
            cursor.moveToPosition(1);
            assertEquals("Movie.SRT 1", cursor.getString(1) + " " + cursor.getInt(4));
            cursor.moveToNext();
            assertEquals("movie.srt.txt 0", cursor.getString(1) + " " + cursor.getInt(4));
        }
    }
}
