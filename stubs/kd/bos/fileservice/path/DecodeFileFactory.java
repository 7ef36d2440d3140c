// Stand-in for the platform's path decoding of the file service: turns a URL-encoded download path back into the stored path.
package kd.bos.fileservice.path;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DecodeFileFactory {
    private static final DecodeService SERVICE = path -> {
        if (path == null || path.indexOf('%') < 0) {
            return path;
        }
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return path;
        }
    };

    private DecodeFileFactory() {
    }

    public static DecodeService getDecodeService() {
        return SERVICE;
    }

    public interface DecodeService {
        String getDecodeFilePath(String path);
    }
}
