// Stand-in for the platform's HTTP client helper, over Apache httpclient 4.5.
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {
    private static final int TIMEOUT_MS = 30000;

    private HttpClientUtils() {
    }

    // GET with the headers; the params go into the query string. Answers the response body.
    public static String get(String url, Map<String, String> headers, Map<String, Object> params) {
        try {
            URIBuilder uri = new URIBuilder(url);
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    uri.addParameter(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            return execute(new HttpGet(uri.build()), headers);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(url, e);
        }
    }

    // POST of the params as a UTF-8 form. Answers the response body.
    public static String post(String url, Map<String, String> headers, Map<String, Object> params) {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                pairs.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue())));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post, headers);
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                request.setHeader(h.getKey(), h.getValue());
            }
        }
        request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build());
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }
}
