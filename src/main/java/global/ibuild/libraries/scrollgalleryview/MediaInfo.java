package global.ibuild.libraries.scrollgalleryview;

import global.ibuild.libraries.scrollgalleryview.loader.MediaLoader;

/**
 * One entry of a {@link ScrollGalleryView}: the loader that shows it.
 */
public class MediaInfo {
    private final MediaLoader loader;

    private MediaInfo(MediaLoader loader) {
        this.loader = loader;
    }

    public static MediaInfo mediaLoader(MediaLoader loader) {
        return new MediaInfo(loader);
    }

    public MediaLoader getLoader() {
        return loader;
    }
}
