/*
 * Turns a URL and name-value pairs into one GET over HttpURLConnection, then wraps the status line
 * and body in an Apache BasicHttpResponse so that callers read it like an HttpClient answer. The
 * constructor only stores its arguments. execute does all the work and opens a new connection on
 * every call.
 */
package by.selmeria.utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * A GET of url with the params as its query. HttpURLConnection follows the device's proxy setting.
 */
public class RequestGet {

    private final String url;
    private final List<NameValuePair> params;

    public RequestGet(String url, List<NameValuePair> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * @return the server's answer, whatever its status, or null when the server can't be reached
     */
    public HttpResponse execute() {
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair param : params) {
                // The separator goes before every pair but the first, so (page, 0) and (sort_by,
                // created) give page=0&sort_by=created. With no params the URL still ends in '?'.
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            // openConnection only prepares the request. getResponseCode sends the GET and reads
            // the status line, and it throws IOException when the host can't be reached.
            int status = connection.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
            // For a status of 400 and up getInputStream throws, so the body comes from the error
            // stream instead. That stream is null when the server sent no body.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body != null) {
                // The entity wraps the live stream with an unknown length, so it can be read only
                // once.
                response.setEntity(new InputStreamEntity(body));
            }
            return response;
        } catch (IOException e) {
            System.out.println("Request failed: " + e);
            return null;
        }
    }
}
