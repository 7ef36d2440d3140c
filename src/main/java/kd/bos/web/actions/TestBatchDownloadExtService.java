/*
 * Replaces the content of every file this service writes to a response with one fixed localized
 * text. The main method reads source.jpg through a TrackingInputStream tagged with the current
 * user id and discards the bytes, mimicking a download loop.
 */
package kd.bos.web.actions;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.attachment.FilePathService;

public class TestBatchDownloadExtService extends FilePathService {

    private static final String BOS_ATTACHMENT = "bos-attachment";

    public TestBatchDownloadExtService() {
        super();
    }

    /**
     * A RequestContext must be available on this thread, because the user id is read before the
     * file is opened. Try-with-resources closes both streams even if a read fails.
     */
    public static void main(String[] args) throws IOException {
        RequestContext instance = RequestContext.get();
        long currUserId = instance.getCurrUserId();
        // 原始文件
        try (InputStream originalStream = new FileInputStream("source.jpg");
             // 添加追踪
             InputStream trackedStream = new TrackingInputStream(originalStream, "Source:" + currUserId)) {

            // 模拟一个下载过程
            byte[] buffer = new byte[4096];
            int bytesRead;
            // The loop drains the file's bytes and then the appended tracker record, and stops
            // only after the tracking stream returns -1 for both.
            while ((bytesRead = trackedStream.read(buffer)) != -1) {
                // 传输到客户端
            }
        }
    }

    /**
     * The path, the incoming stream and the user agent are all ignored, so the response body is
     * always the localized text's bytes in the platform default charset.
     */
    @Override
    public InputStream beforeWriteToResponse(String originalPath, InputStream in, String userAgent) {
        try {
            String text = ResManager.loadKDString("被加密了", "TestBatchDownloadExtService_0", BOS_ATTACHMENT, new Object[0]);
            return new ByteArrayInputStream(text.getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
