// Stand-in for the Drive API as used by this project, doing the work on a local folder
// (see LocalDrive): contents are held in memory until they are read or committed.
package com.google.android.gms.drive;

import com.google.android.gms.common.internal.aa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contents of a file: opened for reading, or new ones to write to.
 */
public final class DriveContents {

    /** Bytes of a file opened for reading, or null for new contents. */
    private final byte[] stored;
    /** Bytes written to new contents, or null. */
    private final ByteArrayOutputStream written;
    private boolean committed;

    DriveContents(byte[] stored) {
        this.stored = stored;
        written = stored == null ? new ByteArrayOutputStream() : null;
    }

    /**
     * Stream over the contents of a file opened for reading.
     */
    public final InputStream b() {
        aa.a(stored != null, "Contents were not opened for reading");
        return new ByteArrayInputStream(stored);
    }

    /**
     * Stream to write new contents to.
     */
    public final OutputStream getOutputStream() {
        aa.a(written != null, "Contents were not opened for writing");
        return written;
    }

    /**
     * The bytes written, once; new contents make one file.
     */
    final byte[] commit() {
        aa.a(written != null, "Contents were not opened for writing");
        aa.a(!committed, "Contents were already committed");
        committed = true;
        return written.toByteArray();
    }
}
