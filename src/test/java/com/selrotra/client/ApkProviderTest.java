/*
 * Checks ApkProvider, the content provider that serves the downloaded update through a content
 * URI. Each test writes a small byte array to update.apk in the app's external "apk" files
 * directory and then reads it back through the ContentResolver, so the URI helpers, the provider
 * and the file location are tested together.
 */
package com.selrotra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final File update = new File(app.getExternalFilesDir("apk"), "update.apk");
    private final byte[] apk = {'P', 'K', 3, 4, 9};

    @Test
    public void servesTheDownloadedUpdate() throws Exception {
        Files.write(update.toPath(), apk);
        // The expected URI has an authority ending in ".apk" and a path that is just the file
        // name.
        Uri uri = ApkProvider.uri(app);
        assertEquals("content://com.selrotra.client.apk/update.apk", uri.toString());
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // A query with a null projection must still return a row with the OpenableColumns display
        // name and size, here 5 for the five bytes written.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("update.apk", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void onlyAnExistingUpdateApkOpens() throws Exception {
        // Nothing has been written yet, so opening the update URI fails with FileNotFoundException
        // instead of returning an empty stream.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(ApkProvider.uri(app)));
        Files.write(update.toPath(), apk);
        // Even with update.apk present, another name under the same authority must not open, so
        // only that one file is served.
        Uri other = Uri.parse("content://" + ApkProvider.authority(app) + "/other.apk");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
    }
}
