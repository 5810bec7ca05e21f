package global.ibuild.modules.shared_files.models;

/**
 * One entry of a category's list: the response text a row shows.
 */
public class A_FAQs {

    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
