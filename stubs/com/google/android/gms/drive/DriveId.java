// Stand-in for the Drive API as used by this project, doing the work on a local folder
// (see LocalDrive): an item is known by its path there.
package com.google.android.gms.drive;

import java.io.File;

/**
 * Identifies a Drive item.
 */
public final class DriveId {

    private final File file;

    DriveId(File file) {
        this.file = file.getAbsoluteFile();
    }

    File file() {
        return file;
    }

    /**
     * The item as a file.
     */
    public final DriveFile a() {
        return new DriveFile(this);
    }

    /**
     * The item as a folder.
     */
    public final DriveFolder b() {
        return asDriveFolder();
    }

    public final DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).file.equals(file);
    }

    @Override
    public final int hashCode() {
        return file.hashCode();
    }

    @Override
    public final String toString() {
        return "DriveId{" + file + "}";
    }
}
