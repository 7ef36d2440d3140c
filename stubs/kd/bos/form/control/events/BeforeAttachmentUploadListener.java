// Stand-in for the platform's listener of before-upload events of attachment controls.
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
    void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
