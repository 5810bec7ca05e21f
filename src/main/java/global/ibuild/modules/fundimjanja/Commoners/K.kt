package global.ibuild.modules.fundimjanja.Commoners

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.transition.ChangeBounds
import android.transition.ChangeImageTransform
import android.transition.ChangeTransform
import android.transition.Transition
import android.transition.TransitionSet
import android.util.Log
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import global.ibuild.R
import global.ibuild.modules.main_files.custom_views.BaseInput
import global.ibuild.modules.support_modules.helpers.AppController

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.WeakHashMap

/**
 * Common helpers of the supplier and chat screens: the bitmap cache (memory and disk, by key),
 * image loading from URLs and from cloud storage, bitmap decoding, form checks, files, and a few
 * text and layout conversions.
 */
object K {

    private const val TAG = "K"

    /** Folder, under external storage, where chat attachments are kept once downloaded or sent. */
    private const val FILES_FOLDER = "IBuild Supplier app/files"

    private val memory = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /** The key each view was last asked to show, so a late answer for an old key is dropped. */
    private val wanted = WeakHashMap<ImageView, String>()

    /** The picture each view was last given here, so a placeholder may replace it on reuse. */
    private val shown = WeakHashMap<ImageView, Bitmap>()

    @JvmStatic
    fun getDatabase(): FirebaseDatabase = FirebaseDatabase.getInstance()

    @JvmStatic
    fun dpToPx(dp: Int, context: Context?): Int =
        Math.round(dp * (context?.resources ?: Resources.getSystem()).displayMetrics.density)

    /**
     * True when every given field holds something. Empty text fields get the "required" error and
     * the first of them takes the focus; custom inputs check themselves. Null entries (fields not
     * asked for) are skipped.
     */
    @JvmStatic
    fun validated(vararg views: View?): Boolean {
        var firstBad: View? = null
        for (view in views) {
            val good = when (view) {
                null -> true
                is BaseInput -> view.valid()
                is TextView -> !view.text.isNullOrBlank().also { blank ->
                    if (blank) view.error = view.context.getString(R.string.required_)
                }
                else -> true
            }
            if (!good && firstBad == null) firstBad = view
        }
        firstBad?.requestFocus()
        return firstBad == null
    }

    // ---- the bitmap cache ----

    private fun safeKey(key: String): String = key.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** The disk file of a cached bitmap (PNG); it exists only once the bitmap was cached. */
    @JvmStatic
    fun getCachedImageFile(key: String?): File {
        val dir = File(AppController.getAppContext().cacheDir, "images")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, safeKey(key ?: "null") + ".png")
    }

    @JvmStatic
    fun cache(bitmap: Bitmap?, key: String?) {
        if (bitmap == null || key == null) return
        memory.put(key, bitmap)
        try {
            FileOutputStream(getCachedImageFile(key)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            Log.w(TAG, "Could not cache $key", e)
        }
    }

    @JvmStatic
    fun get(key: String?): Bitmap? {
        if (key == null) return null
        memory.get(key)?.let { return it }
        val file = getCachedImageFile(key)
        if (!file.isFile) return null
        return BitmapFactory.decodeFile(file.absolutePath)?.also { memory.put(key, it) }
    }

    @JvmStatic
    fun remove(key: String?) {
        if (key == null) return
        memory.remove(key)
        getCachedImageFile(key).delete()
    }

    /** The cached bitmap scaled to width × height, or null when nothing is cached under key. */
    @JvmStatic
    fun getPNGSized(key: String?, width: Int, height: Int): Bitmap? {
        val bitmap = get(key) ?: return null
        if (width <= 0 || height <= 0) return bitmap
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    // ---- loading images ----

    @JvmStatic
    fun initImageLoader(context: Context?) {
        val loader = ImageLoader.getInstance()
        if (loader.isInited || context == null) return
        val options = DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build()
        loader.init(ImageLoaderConfiguration.Builder(context.applicationContext)
            .imageDownloader(AppController.WrappedImageDownloader(context.applicationContext))
            .defaultDisplayImageOptions(options)
            .build())
    }

    private fun show(view: ImageView, key: String, bitmap: Bitmap?) {
        if (bitmap != null && wanted[view] == key) {
            view.setImageBitmap(bitmap)
            shown[view] = bitmap
        }
    }

    private fun showPlaceholder(view: ImageView, placeholder: Int) {
        val current = (view.drawable as? BitmapDrawable)?.bitmap
        if (placeholder != 0 && (view.drawable == null || (current != null && current === shown[view]))) view.setImageResource(placeholder)
    }

    /**
     * Shows the picture at url in imageView. The bitmap cached under key is shown at once if
     * there is one; a loaded picture is cached under key when cacheable. The placeholder shows
     * while the view has nothing else (such as initials) and when there is no picture.
     * asIcon fits the picture inside the view.
     */
    @JvmStatic
    @JvmOverloads
    fun loadImageFromUrl(url: String?, key: String?, imageView: ImageView?, placeholder: Int,
                         cacheable: Boolean = true, asIcon: Boolean = false) {
        val view = imageView ?: return
        if (asIcon) view.scaleType = ImageView.ScaleType.FIT_CENTER
        val wantedKey = key ?: url ?: ""
        wanted[view] = wantedKey
        if (cacheable && key != null) get(key)?.let { return show(view, wantedKey, it) }
        showPlaceholder(view, placeholder)
        if (url.isNullOrBlank() || url == "none" || url == "null") return
        initImageLoader(view.context)
        val path = if (url.startsWith("/")) Uri.fromFile(File(url)).toString() else url
        ImageLoader.getInstance().loadImage(path, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String?, v: View?, loadedImage: Bitmap?) {
                if (loadedImage == null) return
                if (cacheable && key != null) cache(loadedImage, key)
                show(view, wantedKey, loadedImage)
            }

            override fun onLoadingFailed(imageUri: String?, v: View?, failReason: FailReason?) {
                Log.w(TAG, "Could not load $imageUri: ${failReason?.type}")
            }
        })
    }

    /**
     * Shows a picture kept in cloud storage under path, through the cache under key.
     */
    private fun loadStored(path: String, key: String, imageView: ImageView?, placeholder: Int) {
        val view = imageView ?: return
        wanted[view] = key
        get(key)?.let { return show(view, key, it) }
        showPlaceholder(view, placeholder)
        val file = getCachedImageFile(key)
        val part = File(file.parentFile, file.name + ".part")
        FirebaseStorage.getInstance().reference.child(path).getFile(part)
            .addOnSuccessListener {
                val bitmap = BitmapFactory.decodeFile(part.absolutePath)
                part.delete()
                if (bitmap != null) {
                    cache(bitmap, key)
                    show(view, key, bitmap)
                }
            }
            .addOnFailureListener { part.delete() }
    }

    /**
     * Shows the picture stored for id (a chat photo, group icon or hardware picture). Initials,
     * when given, stay until the picture arrives instead of the placeholder.
     */
    @JvmStatic
    @JvmOverloads
    fun loadImage(id: String?, imageView: ImageView?, placeholder: Int = 0, initials: String? = null) {
        if (id == null) {
            imageView?.let { showPlaceholder(it, placeholder) }
            return
        }
        if (initials != null && imageView?.drawable != null) loadStored("images/$id", id, imageView, 0)
        else loadStored("images/$id", id, imageView, placeholder)
    }

    /** Shows the stored PNG icon called name (a file type's icon, say "pdf"). */
    @JvmStatic
    @JvmOverloads
    fun loadPng(name: String?, imageView: ImageView?, placeholder: Int = 0) {
        val icon = safeKey((name ?: "file").lowercase(Locale.US))
        loadStored("icons/$icon.png", "png_$icon", imageView, placeholder)
    }

    /** Shows the stored icon of a product category, by its name. */
    @JvmStatic
    fun loadIcon(name: String?, imageView: ImageView?) = loadPng(name, imageView, R.drawable.placeholder)

    // ---- bitmaps ----

    private fun open(path: String): InputStream? {
        val context = AppController.getAppContext()
        return when {
            path.startsWith(ContentResolver.SCHEME_CONTENT + ":") -> context.contentResolver.openInputStream(Uri.parse(path))
            path.startsWith("file:") -> File(Uri.parse(path).path ?: return null).inputStream()
            else -> File(path).inputStream()
        }
    }

    private fun sampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sample = 1
        while (reqWidth > 0 && reqHeight > 0 && width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) sample *= 2
        return sample
    }

    /**
     * The picture at path (a file path, or a file: or content: URI) decoded at about
     * reqWidth × reqHeight and recompressed at quality (JPEG, 1-100), as it will be uploaded. Null
     * when it cannot be read.
     */
    @JvmStatic
    fun decodedBitmap(path: String?, reqWidth: Int, reqHeight: Int, quality: Int): Bitmap? {
        if (path == null) return null
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open(path)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight)
            }
            val bitmap = open(path)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
            if (quality in 1..99) {
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size()) ?: bitmap
            } else bitmap
        } catch (e: Exception) {
            Log.w(TAG, "Could not decode $path", e)
            null
        }
    }

    /** A JPEG of the bitmap, for upload; empty for no bitmap. */
    @JvmStatic
    fun bytes(bitmap: Bitmap?): ByteArray {
        if (bitmap == null) return ByteArray(0)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /** Encoded picture bytes decoded at about width × height. */
    @JvmStatic
    fun imageFromBytes(bytes: ByteArray?, width: Int, height: Int): Bitmap? {
        if (bytes == null || bytes.isEmpty()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height) }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    // ---- files ----

    /** Where a chat attachment called name is kept on the device; type is its extension. */
    @JvmStatic
    fun getFile(name: String?, type: String?): File {
        val dir = File(Environment.getExternalStorageDirectory(), FILES_FOLDER)
        val base = name ?: "file"
        val fileName = if (type.isNullOrBlank() || base.endsWith(".$type")) base else "$base.$type"
        return File(dir, fileName)
    }

    /** A new empty file in the cache, named after name, to download into. */
    @JvmStatic
    fun createTempFile(name: String?): File {
        val base = name ?: "file"
        val dot = base.lastIndexOf('.')
        val prefix = (if (dot > 0) base.substring(0, dot) else base).padEnd(3, '_')
        val suffix = if (dot > 0) base.substring(dot) else null
        return File.createTempFile(prefix, suffix, AppController.getAppContext().cacheDir)
    }

    /** Copies the file at from to to, making its folder; false when that fails. */
    @JvmStatic
    fun copyFile(from: String, to: String): Boolean = try {
        val target = File(to)
        target.parentFile?.mkdirs()
        File(from).inputStream().use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        true
    } catch (e: Exception) {
        Log.w(TAG, "Could not copy $from to $to", e)
        false
    }

    /** Tells the media store about a new file, so galleries and file pickers list it. */
    @JvmStatic
    fun scanNewItem(file: File, context: Context) {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }

    // ---- chats ----

    /** The chat between two users: the same id whichever of them asks. */
    @JvmStatic
    fun chatID(uid1: String?, uid2: String?): String? {
        if (uid1 == null || uid2 == null) return null
        return if (uid1 < uid2) "${uid1}_$uid2" else "${uid2}_$uid1"
    }

    /** The other user of a two-person chat. */
    @JvmStatic
    fun getID2(chatId: String?, uid: String?): String? {
        val parts = chatId?.split("_") ?: return null
        if (parts.size != 2) return null
        return if (parts[0] == uid) parts[1] else parts[0]
    }

    /** The verification code (4 to 8 digits) in an SMS text; empty when there is none. */
    @JvmStatic
    fun retrieveOTP(message: String?): String =
        message?.let { Regex("(?<!\\d)\\d{4,8}(?!\\d)").find(it)?.value } ?: ""

    // ---- text, pages, transitions ----

    @JvmStatic
    fun toTitleCase(text: String?): String =
        text?.lowercase(Locale.getDefault())?.split(" ")?.joinToString(" ") { word ->
            word.replaceFirstChar { it.titlecase(Locale.getDefault()) }
        } ?: ""

    /** A page's HTML body made fit for a phone screen: device width, pictures no wider than it. */
    @JvmStatic
    fun getHtmlData(bodyHtml: String?): String =
        "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>img{max-width:100%;height:auto;} body{margin:0;padding:0;}</style></head><body>" +
            (bodyHtml ?: "") + "</body></html>"

    /**
     * The URL of a small static map centred on latLng with a marker there, in the Google Static
     * Maps form. Without a maps key or network that service answers nothing, and the image views
     * keep their placeholders.
     */
    @JvmStatic
    fun staticImageURl(latLng: LatLng): String {
        val at = String.format(Locale.US, "%.6f,%.6f", latLng.latitude, latLng.longitude)
        return "https://maps.googleapis.com/maps/api/staticmap?center=$at&zoom=15&size=640x320&scale=2&markers=color:red%7C$at"
    }

    /** The shared-element transition: bounds, transforms and image matrix, in the given ordering. */
    @JvmStatic
    fun move(ordering: Int): Transition = TransitionSet()
        .setOrdering(ordering)
        .addTransition(ChangeBounds())
        .addTransition(ChangeTransform())
        .addTransition(ChangeImageTransform())
}
