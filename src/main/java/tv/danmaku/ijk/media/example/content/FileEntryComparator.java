/*
 * Supplies the sort order for a directory listing; only the directory flag and the file's last
 * name segment are compared, never the full path.
 */
package tv.danmaku.ijk.media.example.content;

import java.util.Comparator;

// Directories first, then case-insensitive by name
final class FileEntryComparator implements Comparator<FileListCursor.FileEntry> {
    @Override
    public final int compare(FileListCursor.FileEntry entry1, FileListCursor.FileEntry entry2) {
        // Two directories or two plain files fall through to the name comparison, so "b" sorts
        // before "C".
        return entry1.directory && !entry2.directory ? -1
                : (!entry1.directory && entry2.directory ? 1 :
                entry1.file.getName().compareToIgnoreCase(entry2.file.getName()));
    }
}
