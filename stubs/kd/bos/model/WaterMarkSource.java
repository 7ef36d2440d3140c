// Stand-in for the platform's sources of a file watermark.
package kd.bos.model;

public enum WaterMarkSource {
    ATTACHMENT_PREVIEW, ATTACHMENT_DOWNLOAD
}
