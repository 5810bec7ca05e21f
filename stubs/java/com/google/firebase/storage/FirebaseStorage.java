// Stand-in for firebase-storage (not served here): objects are kept as files under the running
// app's cache dir (firebase-storage/<path>).
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The folder that holds the objects, in the cache dir of the running application. */
    File root() {
        return new File(appContext().getCacheDir(), "firebase-storage");
    }

    /** The running application, which the real library takes from FirebaseApp. */
    static Context appContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) return (Context) app;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context for Firebase Storage", e);
        }
        throw new IllegalStateException("No application is running for Firebase Storage");
    }
}
