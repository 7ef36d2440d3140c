// Stand-in for the platform's listener of before-remove events of attachment controls.
package kd.bos.form.control.events;

public interface BeforeAttachmentRemoveListener {
    void beforeAttachmentRemove(BeforeAttachmentRemoveEvent evt);
}
