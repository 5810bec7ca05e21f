/*
 * Resolves an Android Uri to a readable local path in stages. file: Uris give their path at once.
 * Document Uris from the storage or media providers are mapped through their document id, and
 * other content: Uris are asked for their data column. A result that is missing or unreadable
 * falls back to a copy of the content in the app's cache, so a real file comes back for any Uri
 * whose stream can be opened. Schemes other than file and content yield null.
 */
package global.ibuild.modules.support_modules.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import global.ibuild.modules.shared_files.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file's Uri into a file path that can be uploaded.
 */
public final class FilePath {
    private static final String TAG = "FilePath";

    private FilePath() {
    }

    /**
     * The file's path: directly for file: Uris, from the media store or the storage documents for
     * content: Uris, and otherwise a copy of the content in the app's cache. Null when the Uri
     * cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Splits only at the first colon, so "primary:Download/a.pdf" gives "primary" and
            // "Download/a.pdf" even when the rest holds colons; an id with no colon has length 1,
            // matches no branch and goes to the copy.
            String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
            String authority = uri.getAuthority();
            // A "raw" id carries the file path itself after the colon.
            if (id.length == 2 && "raw".equals(id[0])) {
                path = id[1];
            } else if (id.length == 2 && "com.android.externalstorage.documents".equals(authority) && "primary".equalsIgnoreCase(id[0])) {
                // For the primary volume the rest is relative to external storage:
                // "primary:Download/a.pdf" becomes the external storage directory plus
                // "/Download/a.pdf".
                path = Environment.getExternalStorageDirectory() + "/" + id[1];
            } else if (id.length == 2 && "com.android.providers.media.documents".equals(authority)) {
                // The id's type picks the media table and the number after the colon is looked up
                // by _ID there; any other type leaves the path null, which sends the Uri to the
                // copy.
                Uri table = "image".equals(id[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(id[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(id[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
                if (table != null) path = dataColumn(context, table, MediaStore.MediaColumns._ID + "=?", new String[]{id[1]});
            }
        } else {
            path = dataColumn(context, uri, null, null);
        }
        // A path is used only if a readable file is there; otherwise the content is copied, which
        // also covers documents from providers not matched above.
        return path != null && new File(path).canRead() ? path : copyToCache(context, uri);
    }

    @SuppressWarnings("deprecation")
    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        // Queries the deprecated _data column; any runtime failure from the provider, such as a
        // missing column, counts as no path.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String copyToCache(Context context, Uri uri) {
        // The copy takes the content's display name when the provider gives one.
        String name = "picked_file";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        } catch (RuntimeException e) {
            Utils.LogE(TAG, "No name for ", uri, e);
        }
        File folder = new File(context.getCacheDir(), "picked");
        // getName keeps only the last part of the display name, so the copy stays inside
        // cache/picked; a second pick with the same name overwrites the first.
        File copy = new File(folder, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Null when no stream can be opened or the folder cannot be made; the copy runs in 16
            // KB chunks.
            if (in == null || !(folder.isDirectory() || folder.mkdirs())) return null;
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (Exception e) {
            Utils.LogE(TAG, "Cannot copy ", uri, e);
            return null;
        }
    }
}
