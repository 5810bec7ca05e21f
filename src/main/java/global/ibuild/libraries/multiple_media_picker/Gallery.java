/*
 * Builds a three-column grid of media-store images and videos in code, lets the user toggle picks
 * up to maxSelection, and returns them. The selection lives in the static OpenGallery.selected
 * list: onCreate refills it from the preferences the last finishWithSelection wrote, toggle
 * changes it, the Cells adapter tints the cells in it, and finishWithSelection writes it back and
 * rebuilds OpenGallery.imagesSelected. paths holds every listed file in grid order, and imagePaths
 * marks those that came from the images query.
 */
package global.ibuild.libraries.multiple_media_picker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks images and/or videos from the device's media store.
 * Extras: title (text or string resource), mode (1 images and videos, 2 images, 3 videos),
 * maxSelection. The picked file paths are written to the "SelectedCategoriesNames" preferences
 * (SelectedCategoriesCount, StringValue_0 ...), the session is told the user comes from picking,
 * and the result intent carries them as the string list "result".
 */
public class Gallery extends Activity {
    private static final String TAG = "Gallery";
    private static final String PREFS = "SelectedCategoriesNames";

    private final List<String> paths = new ArrayList<>();
    private final Set<String> imagePaths = new HashSet<>();
    private int maxSelection;
    private Button done;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Mode only decides which queries run: 2 skips videos, 3 skips images, and 1 or any other
        // value lists both.
        int mode = Utils.getIntentInt(intent, ExtrasTag.mode, 1);
        // No limit given means Integer.MAX_VALUE, which showCount treats as unlimited.
        maxSelection = Utils.getIntentInt(intent, ExtrasTag.maxSelection, Integer.MAX_VALUE);
        Object title = intent.getExtras() == null ? null : intent.getExtras().get(ExtrasTag.title.name());
        // An Integer title is taken as a string resource id; any other value is shown as its text.
        if (title instanceof Integer) setTitle((Integer) title);
        else if (title != null) setTitle(title.toString());

        // The screen's earlier picks (still in the preferences) stay picked.
        OpenGallery.selected.clear();
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Reads StringValue_0 up to the stored count, skipping missing entries.
        for (int i = 0; i < prefs.getInt("SelectedCategoriesCount", 0); i++) {
            String path = prefs.getString("StringValue_" + i, null);
            if (path != null) OpenGallery.selected.add(path);
        }

        // Images are queried first, so they fill the grid before videos, each group newest first.
        if (mode != 3) query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
        if (mode != 2) query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false);

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(adapter = new Cells());
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(paths.get(position)));
        done = new Button(this);
        done.setOnClickListener(v -> finishWithSelection());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        showCount();
    }

    private void query(Uri uri, boolean images) {
        String[] columns = {MediaStore.MediaColumns.DATA};
        try (Cursor c = getContentResolver().query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // A null cursor ends the loop at once; rows without a path are left out.
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path == null) continue;
                paths.add(path);
                if (images) imagePaths.add(path);
            }
        } catch (SecurityException e) {
            // Without media permission that kind of file is simply not listed, and the screen
            // still opens.
            Utils.LogE(TAG, "No access to the media store", e);
        }
    }

    private void toggle(String path) {
        // Removing first lets a picked item be unticked even at the limit; with a limit of 3 and 3
        // picked, only a new item shows the toast.
        if (OpenGallery.selected.remove(path)) {
            adapter.notifyDataSetChanged();
        } else if (OpenGallery.selected.size() >= maxSelection) {
            Utils.toast(this, R.string.youve_reached_max_number_allowed);
        } else {
            OpenGallery.selected.add(path);
            adapter.notifyDataSetChanged();
        }
        showCount();
    }

    private void showCount() {
        // With 2 picks of 5 the button reads the done label followed by (2/5); without a limit, by
        // (2).
        String limit = maxSelection == Integer.MAX_VALUE ? "" : "/" + maxSelection;
        done.setText(getString(R.string.done) + " (" + OpenGallery.selected.size() + limit + ")");
    }

    private boolean isImage(String path) {
        // Paths from the images query are known; others, such as earlier picks not in this
        // listing, are judged by the MIME type guessed from the file name.
        if (imagePaths.contains(path)) return true;
        String type = URLConnection.guessContentTypeFromName(path);
        return type != null && type.startsWith("image/");
    }

    private void finishWithSelection() {
        // Clearing first removes the StringValue entries of a longer earlier selection, so the
        // count and entries match.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear();
        editor.putInt("SelectedCategoriesCount", OpenGallery.selected.size());
        OpenGallery.imagesSelected.clear();
        for (int i = 0; i < OpenGallery.selected.size(); i++) {
            String path = OpenGallery.selected.get(i);
            editor.putString("StringValue_" + i, path);
            if (isImage(path)) OpenGallery.imagesSelected.add(path);
        }
        editor.apply();
        SessionManager.session().setIsUserFromPickingImages(true);
        Intent result = new Intent();
        result.putStringArrayListExtra("result", new ArrayList<>(OpenGallery.selected));
        setResult(RESULT_OK, result);
        finish();
    }

    private class Cells extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell always holds the ImageView added below as its first child.
            FrameLayout cell = (FrameLayout) convertView;
            ImageView image;
            if (cell == null) {
                cell = new FrameLayout(Gallery.this);
                // The height is 120 dp in pixels: 240 at density 2.
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (120 * getResources().getDisplayMetrics().density)));
                image = new ImageView(Gallery.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                image = (ImageView) cell.getChildAt(0);
            }
            String path = paths.get(position);
            if (isImage(path)) Utils.getPicasso(Gallery.this).load(new File(path)).resize(200, 200).centerInside().into(image);
            else {
                // A video cell may be a recycled image cell, so any pending Picasso.get() load for
                // this view is cancelled before the play icon is set.
                Picasso.get().cancelRequest(image);
                image.setImageResource(android.R.drawable.ic_media_play);
            }
            // Selected cells get a translucent overlay; null removes it from a recycled cell.
            cell.setForeground(OpenGallery.selected.contains(path) ? new ColorDrawable(0x663F51B5) : null);
            return cell;
        }
    }
}
