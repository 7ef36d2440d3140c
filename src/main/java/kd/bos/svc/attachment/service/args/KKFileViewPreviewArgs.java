/*
 * The request of a kkFileView preview: the file path, its name and the watermark settings.
 */
package kd.bos.svc.attachment.service.args;

import java.util.Map;

public class KKFileViewPreviewArgs {
    private final String path;
    private final String fileName;
    private final Map<String, Object> watermarkInfos;

    public KKFileViewPreviewArgs(String path, String fileName, Map<String, Object> watermarkInfos) {
        this.path = path;
        this.fileName = fileName;
        this.watermarkInfos = watermarkInfos;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, Object> getWatermarkInfos() {
        return watermarkInfos;
    }
}
