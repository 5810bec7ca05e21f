package global.ibuild.modules.support_modules.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picture scaled down so that it is no larger than the asked size, to keep uploads and
 * memory small.
 */
public class ShrinkBitmapConverter {
    private final Context context;

    public ShrinkBitmapConverter(Context context) {
        this.context = context;
    }

    /**
     * The picture at the Uri, scaled down by a power of two so that it fits within width x height
     * (e.g. 4000 x 3000 asked into 1450 x 1350 is read at a quarter: 1000 x 750).
     */
    public Bitmap shrinkBitmap(Uri uri, int width, int height) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > width || options.outHeight / options.inSampleSize > height)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return decode(uri, options);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
                // Nothing more to read from it.
            }
        }
    }
}
