/*
 * Lists a directory off the main thread and wraps the result in a FileListCursor; every start
 * reloads.
 */
package tv.danmaku.ijk.media.example.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;

public final class FileListLoader extends AsyncTaskLoader {
    private File file;

    @Override
    public final Object loadInBackground() {
        File[] files = file.listFiles();
        return new FileListCursor(file, files);
    }

    public FileListLoader(Context context, String path) {
        super(context);
        // Resolving to an absolute path gives a relative path a parent, so the cursor can add its
        // ".." entry.
        file = new File(path).getAbsoluteFile();
    }

    @Override
    protected final void onStartLoading() {
        forceLoad();
    }
}
