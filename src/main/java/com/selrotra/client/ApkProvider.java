/*
 * Exposes a single downloaded update package, update.apk in the app's external "apk" files
 * directory, to other apps through a content URI. uri() builds the address from the
 * package-derived authority. openFile hands out a read-only descriptor, query answers the
 * display-name and size metadata, and getType reports the package-archive MIME type. Insert,
 * delete and update change nothing.
 */
package com.selrotra.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update APK, stored at
 * <code>{getExternalFilesDir}/apk/update.apk</code>, through a content URI.
 *
 * Only the single fixed <code>update.apk</code> path resolves; requests for
 * any other name fail.
 */
public class ApkProvider extends ContentProvider {

    /** Fixed file name under the apk directory. */
    public static final String FILE_NAME = "update.apk";

    /** Authority = package name + ".apk". */
    public static String authority(Context ctx) {
        // For a package named com.selrotra.client this yields com.selrotra.client.apk, which uri()
        // then uses.
        return ctx.getPackageName() + ".apk";
    }

    /** Content URI of the update APK. */
    public static Uri uri(Context ctx) {
        return Uri.parse("content://" + authority(ctx) + "/" + FILE_NAME);
    }

    private File file() {
        return new File(getContext().getExternalFilesDir("apk"), FILE_NAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file();
        // Only the last path segment is checked, so any path ending in update.apk passes. The file
        // must also exist at the moment of the call.
        if (!FILE_NAME.equals(uri.getLastPathSegment()) || !f.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is not consulted; callers always get a read-only descriptor.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = file();
        if (projection == null) {
            // A null projection defaults to the two columns an opener usually asks for.
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        // Exactly one row is built. Columns are matched by name and unknown ones stay null, so
        // {_display_name, title} gives {update.apk, null}.
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = FILE_NAME;
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                // File.length() reports 0 when the file is absent, so query still succeeds without
                // the APK.
                row[i] = f.length();
            } else {
                row[i] = null;
            }
        }
        c.addRow(row);
        return c;
    }

    /**
     * Writes are not supported: insert returns null and delete/update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
