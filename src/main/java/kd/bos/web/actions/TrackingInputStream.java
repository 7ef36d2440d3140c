/*
 * Input stream that returns every byte of a wrapped stream and then, once that stream reports end,
 * a trailer record carrying a tracking text. The trailer is built once in the constructor and read
 * from memory, and close releases both streams.
 */
package kd.bos.web.actions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Base64;

class TrackingInputStream extends InputStream {
    private final InputStream originalStream;
    private final ByteArrayInputStream metaStream;
    private boolean isOriginalEnded = false;

    public TrackingInputStream(InputStream original, String trackingData) {
        this.originalStream = original;
        // 编码追踪数据
        byte[] metaBytes = encodeMetadata(trackingData);
        this.metaStream = new ByteArrayInputStream(metaBytes);
    }

    /**
     * Trailer layout is a 4-byte big-endian length (ByteBuffer's default order), then the marker
     * TRACKER: and the Base64 of the text in the default charset. For example, an 8-byte text
     * encodes to 12 Base64 chars, so the content is 8+12=20 bytes and the record is 24 bytes,
     * starting 0,0,0,20.
     */
    private byte[] encodeMetadata(String data) {
        // 简单的编码示例：Base64 + 自定义标记
        String encoded = Base64.getEncoder().encodeToString(data.getBytes());
        byte[] content = ("TRACKER:" + encoded).getBytes();

        // 添加长度前缀
        ByteBuffer buffer = ByteBuffer.allocate(4 + content.length);
        buffer.putInt(content.length);
        buffer.put(content);

        return buffer.array();
    }

    @Override
    public int read() throws IOException {
        // Only the single-byte read is overridden, so bulk reads go through InputStream's default
        // loop over this method. After the original returns -1 it is never read again, and later
        // calls come from the trailer until it also returns -1.
        if (!isOriginalEnded) {
            int byteRead = originalStream.read();
            if (byteRead != -1) {
                return byteRead;
            }
            isOriginalEnded = true;
        }
        return metaStream.read();
    }

    @Override
    public void close() throws IOException {
        originalStream.close();
        metaStream.close();
    }
}
