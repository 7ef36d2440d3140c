// Stand-in for the platform's file service extension point: may replace a file's content on download.
package kd.bos.fileservice.extension;

import java.io.InputStream;

public interface FileServiceExt {
    InputStream beforeWriteToResponse(String originalPath, InputStream in, String userAgent);
}
