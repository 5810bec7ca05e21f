// Stand-in for firebase-storage (not served here): an upload into FirebaseStorage's folder; its
// progress listeners hear the whole size once the bytes are stored.
package com.google.firebase.storage;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask(Callable<TaskSnapshot> transfer) {
        super(transfer);
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public UploadTask removeOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.remove(listener);
        return this;
    }

    @Override
    void onTransferred(TaskSnapshot snapshot) {
        for (OnProgressListener<? super TaskSnapshot> listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(snapshot);
        }
    }

    public static class TaskSnapshot {

        private final long byteCount;
        private final Uri storedCopy;

        TaskSnapshot(long byteCount, Uri storedCopy) {
            this.byteCount = byteCount;
            this.storedCopy = storedCopy;
        }

        public long getBytesTransferred() {
            return byteCount;
        }

        public long getTotalByteCount() {
            return byteCount;
        }

        /** The file:// Uri of the stored copy, which the app can read back. */
        public Uri getUploadSessionUri() {
            return storedCopy;
        }
    }
}
