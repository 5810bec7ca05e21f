/*
 * Reads the image at the request's data Uri, optionally cuts it to a centred square, writes it as
 * JPEG at quality 90 to the EXTRA_OUTPUT Uri and finishes, all inside onCreate. decode reads the
 * source twice, first for its size and then scaled, and open picks how to write the output. Every
 * failure, including a missing output Uri, becomes the Crop.RESULT_ERROR result carrying the
 * exception.
 */
package global.ibuild.libraries.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the source image to the output Uri as a JPEG, cut to its centred square when asked
 * ({@link Crop#asSquare()}), and finishes at once with the result; it shows no screen of its own.
 * Large images are scaled down to at most {@value #MAX_SIDE} pixels a side.
 */
public class CropImageActivity extends Activity {
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            Bitmap bitmap = decode(request.getData());
            if (request.getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                // The offsets centre the square: a 1250 by 750 image gives side 750, left 250 and
                // top 0.
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            }
            try (OutputStream out = open(output)) {
                // A null stream from the content resolver and a failed compress both become an
                // IOException, so they reach the error result.
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                    throw new IOException("Cannot write " + output);
            }
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (IOException | RuntimeException e) {
            Log.e("Crop failed", e);
            setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        }
        finish();
    }

    private OutputStream open(Uri output) throws IOException {
        if ("file".equals(output.getScheme())) return new FileOutputStream(output.getPath());
        return getContentResolver().openOutputStream(output);
    }

    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: a 5000 pixel side needs 4, since
        // 5000 and 2500 exceed 2048 but 1250 does not.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // A null decode, including when the size pass found no image, is reported as an error
            // instead of being passed on.
            if (bitmap == null) throw new IOException("Not an image: " + source);
            return bitmap;
        }
    }
}
