// Stand-in for the platform's attachment operation log helpers.
package kd.bos.attachment.util;

import java.util.Locale;

public class AttachmentOpLogUtil {
    /** Location of a file given by URL: the temp file cache. */
    public static final String LOCATION_TEMP = "1";
    /** Location of a file given by URL: the file server. */
    public static final String LOCATION_FILESERVER = "0";

    private AttachmentOpLogUtil() {
    }

    public static String getExtFromFileName(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
    }

    public static String getLocationTypeByUrlV1(String url) {
        return url != null && url.contains("tempfile/download.do") ? LOCATION_TEMP : LOCATION_FILESERVER;
    }
}
