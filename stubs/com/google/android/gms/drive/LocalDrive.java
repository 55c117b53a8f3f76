// Stand-in for the Drive API as used by this project: the Drive account is a folder of this
// machine. Each item is a real file or directory; a sidecar "<name>.meta" beside it holds the
// title, MIME type and trashed flag, and the modified date is the item's own.
package com.google.android.gms.drive;

import com.google.android.gms.c.a.cj;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.aa;
import com.google.android.gms.drive.metadata.MetadataBundle;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The local folder that stands for the Drive account, and the items in it.
 */
final class LocalDrive {

    /** System property naming the folder; by default drive-stub in the temp directory. */
    static final String ROOT_PROPERTY = "drive.stub.root";
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String FILE_MIME_TYPE = "application/octet-stream";
    /** Suffix of the sidecar files; item names never end with it. */
    private static final String SIDECAR = ".meta";
    private static final int FAILURE = 1;

    private LocalDrive() {}

    /**
     * The folder that stands for the account, read anew on each call so tests can move it.
     */
    static File root() {
        String fallback = new File(System.getProperty("java.io.tmpdir"), "drive-stub").getPath();
        return new File(System.getProperty(ROOT_PROPERTY, fallback)).getAbsoluteFile();
    }

    /**
     * Drive calls need a connected client.
     */
    static void checkConnected(GoogleApiClient client) {
        aa.a(client, "GoogleApiClient must not be null");
        aa.a(client.d(), "GoogleApiClient is not connected yet.");
    }

    static Status success() {
        return new Status(0, null);
    }

    static Status failure(String message) {
        return new Status(FAILURE, message);
    }

    /**
     * The items in a folder, by name.
     */
    static List<File> children(File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new FileNotFoundException("Not a folder: " + folder);
        }
        Arrays.sort(files);
        List<File> items = new ArrayList<>();
        for (File file : files) {
            if (!file.getName().endsWith(SIDECAR)) {
                items.add(file);
            }
        }
        return items;
    }

    /**
     * The metadata of an item. Without a sidecar, the title is the file name, the MIME type
     * follows from file or directory, and the item is not trashed.
     */
    static MetadataBundle read(File item) throws IOException {
        Properties stored = load(item);
        MetadataBundle metadata = new MetadataBundle();
        metadata.b(SearchableField.a, stored.getProperty("title", item.getName()));
        metadata.b(cj.x, stored.getProperty("mimeType", item.isDirectory() ? FOLDER_MIME_TYPE : FILE_MIME_TYPE));
        metadata.b(cj.E, Boolean.parseBoolean(stored.getProperty("trashed", "false")));
        // The modified date is the item file's own time stamp, not a stored value, so writing the
        // sidecar in create or trash never changes it; for a directory it moves when entries,
        // sidecars included, are added inside it.
        metadata.b(SortableField.a, new Date(item.lastModified()));
        return metadata;
    }

    /**
     * Creates a folder, or a file with the given contents, titled as the change set says.
     */
    static File create(File folder, MetadataBundle changes, byte[] contents) throws IOException {
        String title = changes.get(SearchableField.a);
        if (title == null) {
            throw new IOException("A title is required");
        }
        if (!folder.isDirectory()) {
            throw new FileNotFoundException("Not a folder: " + folder);
        }
        File item = freeName(folder, title);
        String mimeType;
        if (contents == null) {
            if (!item.mkdir()) {
                throw new IOException("Cannot create " + item);
            }
            mimeType = FOLDER_MIME_TYPE;
        } else {
            try (OutputStream out = new FileOutputStream(item)) {
                out.write(contents);
            }
            mimeType = changes.has(cj.x) ? changes.get(cj.x) : FILE_MIME_TYPE;
        }
        Properties stored = new Properties();
        stored.setProperty("title", title);
        stored.setProperty("mimeType", mimeType);
        stored.setProperty("trashed", String.valueOf(Boolean.TRUE.equals(changes.get(cj.E))));
        store(item, stored);
        return item;
    }

    /**
     * Sets the trashed flag of an item.
     */
    static void trash(File item) throws IOException {
        if (!item.exists()) {
            throw new FileNotFoundException("No such item: " + item);
        }
        Properties stored = load(item);
        // Trashing only sets the flag in the sidecar: the item stays in its folder and children
        // still lists it, so callers tell it apart only by the flag.
        stored.setProperty("trashed", "true");
        store(item, stored);
    }

    /**
     * A name for a new item from its title: path separators are replaced, and a "~n" is added
     * when the name is taken, since titles need not be unique.
     */
    private static File freeName(File folder, String title) {
        // Drive keeps items apart by ID and lets titles repeat, but here the file name must be
        // unique in its folder. A second "a.txt" is stored as "a.txt~2", then "a.txt~3", while its
        // sidecar still holds the title "a.txt". A title ending in ".meta" always gets a suffix,
        // so the new item is never taken for a sidecar.
        String base = title.replace('/', '_').replace('\\', '_').replace('\0', '_');
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            base = "_" + base;
        }
        String name = base;
        for (int n = 2; name.endsWith(SIDECAR) || new File(folder, name).exists()
                || sidecar(new File(folder, name)).exists(); ++n) {
            name = base + "~" + n;
        }
        return new File(folder, name);
    }

    private static File sidecar(File item) {
        return new File(item.getParentFile(), item.getName() + SIDECAR);
    }

    private static Properties load(File item) throws IOException {
        Properties stored = new Properties();
        File file = sidecar(item);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                stored.load(in);
            }
        }
        return stored;
    }

    private static void store(File item, Properties stored) throws IOException {
        try (OutputStream out = new FileOutputStream(sidecar(item))) {
            stored.store(out, null);
        }
    }
}
