// Stand-in for the platform's listener of download events of attachment controls.
package kd.bos.form.control.events;

public interface AttachmentDownloadListener {
    void attachmentAfterDownload(AttachmentDownLoadEvent evt);
}
