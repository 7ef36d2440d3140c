// Stand-in for the platform's listener of before-upload events of image lists.
package kd.bos.form.control.events;

public interface BeforeImageUploadListener {
    void beforeImageUpload(BeforeImageUploadEvent evt);
}
