package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLSocketFactory;

/**
 * Volley's HurlStack that also sends the body of a DELETE request, which HurlStack leaves out: the
 * app's DELETE requests carry one (ListWorkersFragment's {favorite_user_id, reason}, the milestone
 * and document deletions ...). The base of the app's CustomHurlStack; it sits in Volley's package
 * because the method it overrides is package-private.
 */
public class DeleteBodyHurlStack extends HurlStack {

    public DeleteBodyHurlStack(UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
    }

    @Override
    void setConnectionParametersForRequest(HttpURLConnection connection, Request<?> request) throws IOException, AuthFailureError {
        super.setConnectionParametersForRequest(connection, request);
        byte[] body = request.getMethod() == Request.Method.DELETE ? request.getBody() : null;
        if (body == null) return;
        connection.setDoOutput(true); // as HurlStack does for POST and PUT
        if (!connection.getRequestProperties().containsKey("Content-Type")) connection.setRequestProperty("Content-Type", request.getBodyContentType());
        try (OutputStream out = createOutputStream(request, connection, body.length)) {
            out.write(body);
        }
    }
}
