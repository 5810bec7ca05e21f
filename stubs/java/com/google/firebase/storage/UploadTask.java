// Stand-in for firebase-storage (not served here): an upload into FirebaseStorage's folder; its
// progress listeners hear the whole size once the bytes are stored.
package com.google.firebase.storage;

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
        private final StorageReference storage;

        TaskSnapshot(long byteCount, StorageReference storage) {
            this.byteCount = byteCount;
            this.storage = storage;
        }

        /**
         * This always equals getTotalByteCount, since the only snapshot ever made is the finished
         * one. The real upload reports partial counts as it goes.
         */
        public long getBytesTransferred() {
            return byteCount;
        }

        public long getTotalByteCount() {
            return byteCount;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }
}
