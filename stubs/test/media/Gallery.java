// Stands in for the phone's picture library (MediaStore) under Robolectric: a content provider whose image query answers one picture, the file a test gives.
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

public final class Gallery extends ContentProvider {
    private static String picture;

    /** Puts the library in place (authority MediaStore.AUTHORITY) holding one picture, the file at path. */
    public static void install(String path) {
        picture = path;
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row, as MediaStore answers for a picture. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every URI gets this one row with these columns, whatever projection, selection or sort
        // order is asked, unlike MediaStore, which answers only matching rows and the requested
        // columns.
        MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED });
        rows.addRow(new Object[] { 1, picture, "Camera", 1 });
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** MediaStore.scanFile, which starting a camera with a file to write asks for: answers the file's own address. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }
}
