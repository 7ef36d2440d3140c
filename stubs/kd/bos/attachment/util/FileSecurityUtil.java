// Stand-in for the platform's file safety helpers (quiet close, delete, header-safe file names).
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileSecurityUtil {
    private FileSecurityUtil() {
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
                // nothing more to do
            }
        }
    }

    public static void safeDeleteFile(File file) {
        if (file != null) {
            FileUtils.deleteQuietly(file);
        }
    }

    /** The value with the characters that could split or end a response header removed. */
    public static String getSecurityHeader(String value) {
        return value == null ? null : value.replaceAll("[\\r\\n\"]", "");
    }
}
