package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.models.DisplayableItem;

/**
 * One gallery entry (image or video) of a project or milestone: the address of its media file.
 */
public class A_portfolio_model implements DisplayableItem {

    private String media;

    public A_portfolio_model() {
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }
}
