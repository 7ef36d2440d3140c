// Stand-in for the platform's attachment operation types.
package kd.bos.mservice.attachment;

public enum AttachmentOpType {
    DownloadFromUrl
}
