// Stand-in for firebase-storage (not served here): hears how far a transfer has got.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
