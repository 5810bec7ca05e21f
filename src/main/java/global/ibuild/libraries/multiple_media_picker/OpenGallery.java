package global.ibuild.libraries.multiple_media_picker;

import java.util.ArrayList;

/**
 * The picker's current selection, kept between visits to {@link Gallery}: every picked file path,
 * and those of them that are images.
 */
public final class OpenGallery {
    public static final ArrayList<String> selected = new ArrayList<>();
    public static final ArrayList<String> imagesSelected = new ArrayList<>();

    private OpenGallery() {
    }
}
