package global.ibuild.modules.support_modules.helpers;

import com.android.volley.toolbox.DeleteBodyHurlStack;

import javax.net.ssl.SSLSocketFactory;

/**
 * The app's base HTTP stack for Volley: Volley's HurlStack with an optional URL rewriter and SSL
 * socket factory ({@code CustomHurlStack.UrlRewriter} is HurlStack's rewriter interface), which also
 * sends the body of a DELETE request (DeleteBodyHurlStack).
 * AppController.IbuildHurlStack adds logging and SSL fallbacks on top of it.
 */
public class CustomHurlStack extends DeleteBodyHurlStack {

    public CustomHurlStack(UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
    }
}
