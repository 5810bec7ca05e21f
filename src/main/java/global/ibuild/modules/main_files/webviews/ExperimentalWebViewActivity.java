/*
 * Configures the shared WebViewActivity to load a page: getStartAction picks LOAD_URL, with a
 * fixed endpoint and the "/login" path. getHtmlContent supplies a small static heading page for
 * when the base class asks for HTML content.
 */
package global.ibuild.modules.main_files.webviews;

import global.ibuild.modules.main_files.general.WebViewActivity;

public class ExperimentalWebViewActivity extends WebViewActivity {

    private String endpoint = "https://beta.example";

    @Override
    public StartAction getStartAction() {
        return StartAction.LOAD_URL;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getHtmlContent() {
        return "<html>\n" +
                "<head></head>\n" +
                "<body>\n" +
                "<h1>This is a heading</h1>\n" +
                "</body>\n" +
                "</html>";
    }

    @Override
    public String getUrl() {
        return "/login";
    }
}
