package global.ibuild.modules.payments_module.models;

import global.ibuild.modules.shared_files.models.DisplayableItem;

/**
 * One payment gateway of the server's list: its name (which also picks its icon and how it is
 * processed), the path of its API and its image.
 */
public class Payment_Gateways_Model implements DisplayableItem {

    private String name;
    private String api_url;
    private String image_url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setApiUrl(String api_url) {
        this.api_url = api_url;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }
}
