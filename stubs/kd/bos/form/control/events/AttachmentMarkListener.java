// Stand-in for the platform's listener of mark events of attachment controls.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
    void mark(AttachmentMarkEvent evt);
}
