/*
 * Converts between Bitmaps and Base64 text: images are compressed to PNG and encoded without line
 * breaks, and strings are decoded back into a Bitmap through BitmapFactory.
 */
package global.ibuild.modules.support_modules.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageConverter
{
    /**
     * A null bitmap gives null. PNG is lossless, so the quality argument 100 does not change the
     * output.
     */
    public static String imageToStringConverter(Bitmap image)
    {
        if (image == null)
        {
            return null;
        }
        else
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
          return Base64.encodeToString(byteArray, Base64.NO_WRAP);
        }
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory returns
     * null when the bytes are not a decodable image.
     */
    public static Bitmap stringToimageConverter(String imageString)
    {
        byte[] bytes = Base64.decode(imageString, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
