package global.ibuild.modules.template_files.videolibtest;

/**
 * One video of a gallery: its link, the picture shown until it plays, and its name.
 */
public class VideoModel {
    private final String video_url;
    private final String image_url;
    private final String name;

    public VideoModel(String video_url, String image_url, String name) {
        this.video_url = video_url;
        this.image_url = image_url;
        this.name = name;
    }

    public String getVideo_url() {
        return video_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getName() {
        return name;
    }
}
