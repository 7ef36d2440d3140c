// Stand-in for the platform's preview URL helpers: rewrites URLs with the download domains of the
// file service configuration.
package kd.bos.form.attachment.util;

import javax.servlet.http.HttpServletRequest;

import kd.bos.url.UrlService;

public class AttachmentPreviewUtil {
    private AttachmentPreviewUtil() {
    }

    /**
     * type "0": a file URL the document server downloads from; its domain context URL is replaced
     * by the configured download domain (WPS public, WPS private or OnlyOffice, as the preview or
     * edit group says). type "1": a URL the WPS private server answered; its scheme and host are
     * replaced by the configured replacement. Without a setting the URL is kept.
     */
    public static String getReplaceUrl(String url, String type, boolean isPreview) {
        if (url == null) {
            return null;
        }
        String group = ParamUtil.get(isPreview ? "previewbuttongroup" : "editbuttongroup");
        boolean isPrivate = "2".equals(ParamUtil.get(isPreview ? "previewparsingbuttongroup" : "editparsingbuttongroup"));
        String suffix = isPreview ? "" : "1";
        String key = null;
        if ("0".equals(type)) {
            if ("2".equals(group)) {
                key = (isPrivate ? "wpspridowndomain" : "wpspubdowndomain") + suffix;
            } else if ("3".equals(group)) {
                key = "onlyofficedowndomain" + suffix;
            }
        } else if ("1".equals(type) && "2".equals(group) && isPrivate) {
            key = "wpspriurlreplace" + suffix;
        }
        String domain = key == null ? null : ParamUtil.trimSlash(ParamUtil.get(key));
        if (domain == null || domain.trim().isEmpty()) {
            return url;
        }
        String contextUrl = UrlService.getDomainContextUrl();
        if ("0".equals(type) && url.startsWith(contextUrl)) {
            return domain + url.substring(contextUrl.length());
        }
        int hostStart = url.indexOf("://");
        if (hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        return domain + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /** True when the download was asked for by the OnlyOffice server (fromOnlyOffice=1 or true). */
    public static boolean fromOnlyOfficeDownLoad(HttpServletRequest request) {
        String value = request.getParameter("fromOnlyOffice");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
