// Stand-in for the platform's URL service: the domain URL comes from a setting.
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
    }

    // The download URL of an attachment path that the caller has already URL-encoded.
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    // The download URL of a plain (not yet encoded) attachment path.
    public static String getAttachmentDownloadUrl(String path) {
        try {
            return getAttachmentFullUrl(URLEncoder.encode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
