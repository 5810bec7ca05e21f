/*
 * Loads the chat native library once per process, trying several locations in order.
 * initNativeLibs first picks an ABI folder from Build.CPU_ABI and os.arch. It then tries the app's
 * installed native library directory, then a previously extracted copy under filesDir/lib, then
 * extracts the library from the APK with loadFromZip, and finally falls back to
 * System.loadLibrary. The nativeLoaded flag is set after each successful load and makes later
 * calls return immediately. The method is synchronized, so two threads never run these steps at
 * the same time.
 */
package global.ibuild.modules.support_modules.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("UnsafeDynamicallyLoadedCode")
class NativeLoader {

    /**
     * Name passed to System.loadLibrary, which maps it to the lib-prefixed, .so-suffixed file
     * named in LIB_SO_NAME.
     */
    private static final String LIB_NAME = "chat.4";
    private static final String LIB_SO_NAME = "libchat.4.so";
    /**
     * Extracted copies use this separate name, so they never share a name with the installed file.
     */
    private static final String LOCALE_LIB_SO_NAME = "libchat.4loc.so";
    /**
     * Set only after a successful load; once it is true, initNativeLibs returns at once.
     */
    private static volatile boolean nativeLoaded = false;
    private static final int LIB_VERSION = 4;

    private static File getNativeLibraryDir(Context context) {

        File f = null;
        if (context != null) {
            try {
                // Reads ApplicationInfo.nativeLibraryDir by reflection; any failure is reported
                // and leaves f null for the fallback below.
                f = new File((String) ApplicationInfo.class.getField("nativeLibraryDir").get(context.getApplicationInfo()));
            } catch (Throwable th) {
                ExceptionHandler.handleAndContinue(th, context, f);
            }
        }
        if (f == null) {
            // The fallback location is the lib folder inside the app's data directory.
            f = new File(context.getApplicationInfo().dataDir, "lib");
        }
        // Returns null unless the chosen path is an existing directory.
        if (f != null && f.isDirectory()) {
            return f;
        }
        return null;
    }

    private static boolean loadFromZip(Context context, File destLocalFolder, File destLocalFile, String folder) {

        ZipFile zipFile = null;
        InputStream stream = null;
        try {
            try {
                // Deletes every file already in the folder before extracting, which removes older
                // copies; a failure here is only logged.
                File[] files = destLocalFolder.listFiles();
                for (File file : files) {
                    file.delete();
                }
            } catch (Exception e) {
                Utils.LogE("chatbubbles", e.getMessage());
            }
            zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
            // The entry is looked up at lib/<folder>/libchat.4.so inside the APK at sourceDir. A
            // missing entry is thrown, caught by the outer catch, and the method returns false.
            ZipEntry entry = zipFile.getEntry("lib/" + folder + "/" + LIB_SO_NAME);
            if (entry == null) {
                throw ExceptionHandler.except(new Exception("Unable to find file in apk:" + "lib/" + folder + "/" + LIB_NAME), context, destLocalFolder, destLocalFile, folder);
            }
            stream = zipFile.getInputStream(entry);

            OutputStream out = new FileOutputStream(destLocalFile);
            byte[] buf = new byte[4096];
            int len;
            // Copies in 4096-byte chunks; a read returning 0 or -1 ends the loop.
            while ((len = stream.read(buf)) > 0) {
                Thread.yield();
                out.write(buf, 0, len);
            }
            out.close();

            // Makes the file readable and executable by everyone and writable by the owner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                destLocalFile.setReadable(true, false);
                destLocalFile.setExecutable(true, false);
                destLocalFile.setWritable(true);
            }
            try {
                // A load error here is only logged. The method still returns true, so
                // initNativeLibs skips its final loadLibrary and nativeLoaded stays false.
                System.load(destLocalFile.getAbsolutePath());
                nativeLoaded = true;
            } catch (Error e) {
                Utils.LogE("chatbubbles", e.getMessage());
            }
            return true;

        } catch (Exception e) {
            Utils.LogE("chatbubbles", e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    Utils.LogE("chatbubbles", e.getMessage());
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    Utils.LogE("chatbubbles", e.getMessage());
                }
            }
        }
        return false;
    }

    public static synchronized void initNativeLibs(Context context) {

        if (nativeLoaded) {
            return;
        }
        try {
            String folder = null;
            try {
                // Maps the device ABI to a lib folder in the APK; an unknown ABI such as arm64-v8a
                // falls back to armeabi.
                if (Build.CPU_ABI.equalsIgnoreCase("armeabi-v7a")) {
                    folder = "armeabi-v7a";
                } else if (Build.CPU_ABI.equalsIgnoreCase("armeabi")) {
                    folder = "armeabi";
                } else if (Build.CPU_ABI.equalsIgnoreCase("x86")) {
                    folder = "x86";
                } else if (Build.CPU_ABI.equalsIgnoreCase("mips")) {
                    folder = "mips";
                } else {
                    folder = "armeabi";
                }
            } catch (Exception e) {
                folder = "armeabi";
                Utils.LogE("chatbubbles", e.getMessage());
            }
            String platform = System.getProperty("os.arch");
            // An os.arch value such as i686 overrides the earlier choice with x86.
            if (platform != null && platform.contains("686")) {
                folder = "x86";
            }

            File destLocalFolder = getNativeLibraryDir(context);
            if (destLocalFolder != null) {
                try {
                    File destLocalFile = new File(destLocalFolder, LIB_SO_NAME);
                    // Uses the installed library only when its file exists there; a load error is
                    // logged and the later steps run.
                    if (destLocalFile.exists()) {
                        System.loadLibrary(LIB_NAME);
                        nativeLoaded = true;
                        return;
                    }
                } catch (Error e) {
                    Utils.LogE("chatbubbles", e.getMessage());
                }
            }

            // Second location: a private copy under filesDir/lib, whose folder is created if
            // missing.
            destLocalFolder = new File(context.getFilesDir(), "lib");
            destLocalFolder.mkdirs();
            File destLocalFile = new File(destLocalFolder, LOCALE_LIB_SO_NAME);

            if (destLocalFile.exists()) {
                try {
                    System.load(destLocalFile.getAbsolutePath());
                    nativeLoaded = true;
                    return;
                } catch (Error e) {
                    Utils.LogE("chatbubbles", e.getMessage());
                    // A copy that fails to load is deleted, so loadFromZip can write a fresh one.
                    destLocalFile.delete();
                }
            }

            // Returns on true even if the load inside failed; false falls through to the last
            // attempt below.
            boolean getLibFile = loadFromZip(context, destLocalFolder, destLocalFile, folder);
            if (getLibFile) {
                return;
            }
        } catch (Throwable th) {
            ExceptionHandler.handleAndContinue(th, context);
        }
        try {
            // Last resort, also reached when any earlier step throws; a failure here is only
            // logged.
            System.loadLibrary(LIB_NAME);
            nativeLoaded = true;
        } catch (Error e) {
            Utils.LogE("chatbubbles", e.getMessage());
        }
    }
}
