// Stand-in for firebase-storage (not served here): a path to one stored object; uploads and
// downloads copy bytes in and out of FirebaseStorage's folder.
package com.google.firebase.storage;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid storage path: " + pathString);
            }
            if (sb.length() > 0) sb.append('/');
            sb.append(segment);
        }
        return new StorageReference(storage, sb.toString());
    }

    public UploadTask putBytes(final byte[] bytes) {
        return new UploadTask(() -> store(bytes));
    }

    public UploadTask putFile(final Uri uri) {
        return new UploadTask(() -> {
            try (InputStream in = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    ? FirebaseStorage.appContext().getContentResolver().openInputStream(uri)
                    : new FileInputStream(uri.getPath())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return store(out.toByteArray());
            }
        });
    }

    public FileDownloadTask getFile(final File destination) {
        return new FileDownloadTask(() -> {
            try (InputStream in = new FileInputStream(existing());
                 OutputStream out = new FileOutputStream(destination)) {
                copy(in, out);
            }
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    /** The file:// Uri of the stored copy, which the app can read back. */
    public Task<Uri> getDownloadUrl() {
        try {
            return Tasks.forResult(Uri.fromFile(existing()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        try {
            if (!existing().delete()) throw new IOException("Could not delete " + path);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private UploadTask.TaskSnapshot store(byte[] bytes) throws IOException {
        File file = file();
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create " + dir);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return new UploadTask.TaskSnapshot(bytes.length, this);
    }

    private File existing() throws FileNotFoundException {
        File file = file();
        // A missing object fails here with a FileNotFoundException, and other failures with a
        // plain IOException. The real library reports a StorageException, with
        // ERROR_OBJECT_NOT_FOUND for a missing object.
        if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location: " + path);
        return file;
    }

    private File file() {
        if (path.isEmpty()) throw new IllegalArgumentException("The root reference holds no object");
        return new File(storage.root(), path);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
}
