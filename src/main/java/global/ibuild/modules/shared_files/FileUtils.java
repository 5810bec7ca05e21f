package global.ibuild.modules.shared_files;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Turns picked content (file: and content: URIs) into files the app can read and upload: their
 * names, types and paths, copying the content into the document cache when no path exists.
 */
public class FileUtils {

    private static final String DOCUMENTS_DIR = "documents";

    /**
     * The DATA column of a content URI (the file path the provider knows), or null.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index < 0 ? null : cursor.getString(index);
            }
        }
        return null;
    }

    /**
     * The name the content goes by: the provider's display name, else the last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && cursor.getString(index) != null) return cursor.getString(index);
                }
            } catch (RuntimeException e) {
                ExceptionHandler.handleAndContinue(e, uri);
            }
        }
        String path = uri.getPath();
        if (path == null) return null;
        int cut = path.lastIndexOf('/');
        return cut < 0 ? path : path.substring(cut + 1);
    }

    /**
     * The folder picked documents are copied into, made if missing.
     */
    public static File getDocumentCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), DOCUMENTS_DIR);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * A file named name in directory that does not exist yet: "plan.pdf", then "plan(1).pdf" ...
     * Null when there is no name.
     */
    public static File generateFileName(String name, File directory) {
        if (name == null || directory == null) return null;
        name = new File(name).getName();
        File file = new File(directory, name);
        if (file.exists()) {
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String extension = dot > 0 ? name.substring(dot) : "";
            for (int i = 1; file.exists(); i++) file = new File(directory, base + "(" + i + ")" + extension);
        }
        return file;
    }

    /**
     * Copies the content behind uri to destinationPath.
     */
    public static void saveFileFromUri(Context context, Uri uri, String destinationPath) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(destinationPath)) {
            if (in == null) throw new IOException("No content for " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            ExceptionHandler.handleAndContinue(e, uri, destinationPath);
            new File(destinationPath).delete();
        }
    }

    /**
     * A path to read the content from: the file itself, the provider's DATA path, or else a copy
     * made in the document cache.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) return uri.getPath();
        String path = null;
        try {
            path = getDataColumn(context, uri, null, null);
        } catch (RuntimeException e) {
            Utils.ignoreException(e);
        }
        if (path != null && new File(path).canRead()) return path;
        File copy = generateFileName(getFileName(context, uri), getDocumentCacheDir(context));
        if (copy == null) return null;
        saveFileFromUri(context, uri, copy.getAbsolutePath());
        return copy.exists() ? copy.getAbsolutePath() : null;
    }

    /**
     * The readable file for uri, or null when there is none.
     */
    public static File getFile(Context context, Uri uri) {
        String path = getRealPath(context, uri);
        return path == null ? null : new File(path);
    }

    /**
     * The MIME type the provider reports, else the one of the name's extension.
     */
    public static String getMimeType(Context context, Uri uri) {
        String type = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
        if (type == null) {
            String name = getFileName(context, uri);
            int dot = name == null ? -1 : name.lastIndexOf('.');
            if (dot >= 0)
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return type;
    }

    /**
     * The document type the app's lists tell apart: image, video, pdf, word, excel, zip or other.
     */
    public static String getDocumentType(Context context, Uri uri) {
        String mime = getMimeType(context, uri);
        if (mime == null) return "other";
        mime = mime.toLowerCase(Locale.US);
        if (mime.startsWith("image/")) return "image";
        if (mime.startsWith("video/")) return "video";
        if (mime.equals("application/pdf")) return "pdf";
        if (mime.contains("msword") || mime.contains("wordprocessing")) return "word";
        if (mime.contains("excel") || mime.contains("spreadsheet")) return "excel";
        if (mime.contains("zip")) return "zip";
        return "other";
    }
}
