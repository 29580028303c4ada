/*
 * Exposes one directory's listing as a read-only Android cursor with five columns and one row per
 * entry. The constructor builds the entry list once: it adds a parent link for non-root
 * directories, drops hidden children and sorts with the shared comparator. The getters then read
 * from the row at the cursor's current position. Each entry computes its directory and subtitle
 * flags when it is created; the subtitle flag uses a case-insensitive extension set filled in the
 * static initializer, which runs before any instance exists.
 */
package tv.danmaku.ijk.media.example.content;

import android.database.AbstractCursor;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("HardCodedStringLiteral")
public final class FileListCursor extends AbstractCursor {
    /**
     * The index in this array is the column number that getString and getLong switch on: 0 id, 1
     * name, 2 path, 3 directory flag, 4 subtitle flag.
     */
    public static final String[] columnNames = {"_id", "file_name", "file_path", "is_directory", "is_subtitle"};
    private List<FileEntry> items = new ArrayList<>();
    /**
     * Read at construction time, so replacing it affects only cursors built afterwards.
     */
    public static Comparator<FileEntry> comparator;
    private static Set<String> subtitleExtensions;

    FileListCursor(File file, File[] files) {
        // Non-root directories get a ".." entry for navigating up
        if (file.getParent() != null) {
            // This entry's name is "..", whose extension is empty, so it is never marked as a
            // subtitle.
            FileEntry item = new FileEntry(new File(file, ".."));
            item.directory = true;
            items.add(item);
        }

        if (files != null) {
            for (File child : files)
                if (!child.isHidden())
                    items.add(new FileEntry(child));

            // Sorting happens only when the array is non-null; with a null array the cursor holds
            // just the parent entry, or nothing for a root.
            Collections.sort(items, comparator);
        }
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public final String getString(int column) {
        String value = null;
        switch (column) {
            case 1:
                // Every getter indexes items by getPosition(), so the cursor must be moved onto a
                // valid row first.
                value = items.get(getPosition()).file.getName();
                break;
            case 2:
                value = items.get(getPosition()).file.toString();
                break;
        }
        return value;
    }

    @Override
    public final short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public final int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public final long getLong(int column) {
        long value = 0L;
        switch (column) {
            case 0:
                value = getPosition();
                break;
            case 3:
                value = items.get(getPosition()).directory ? 1 : 0;
                break;
            case 4:
                value = items.get(getPosition()).subtitle ? 1 : 0;
                break;
        }
        return value;
    }

    @Override
    public final float getFloat(int column) {
        return 0.f;
    }

    @Override
    public final double getDouble(int column) {
        return .0d;
    }

    @Override
    public final boolean isNull(int column) {
        return items == null;
    }

    final class FileEntry {
        public File file;
        public boolean directory;
        public boolean subtitle;
        
        public FileEntry(File path) {
            file = path;
            directory = path.isDirectory();
            String name = path.getName();
            if (!TextUtils.isEmpty(name)) {
                // For example, "Movie.SRT" yields "SRT", which matches "srt" because the set
                // ignores case; "README" and "clip." are not subtitles.
                int lastIndex = name.lastIndexOf('.');
                if (lastIndex >= 0) {
                    String extension = name.substring(lastIndex + 1);
                    if (!TextUtils.isEmpty(extension) && subtitleExtensions.contains(extension))
                        subtitle = true;
                }
            }
        }
    }

    static {
        comparator = new FileEntryComparator();
        subtitleExtensions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        subtitleExtensions.add("ass");
        subtitleExtensions.add("scc");
        subtitleExtensions.add("srt");
        subtitleExtensions.add("stl");
        subtitleExtensions.add("ttml");
    }
}
