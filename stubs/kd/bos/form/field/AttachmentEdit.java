// Stand-in for the platform's attachment field editor; "entryKey" in its form metadata places it in an entry grid.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;

public class AttachmentEdit extends Control {
    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        listen(BeforeAttachmentUploadEvent.class, listener);
    }

    public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
        listen(BeforeAttachmentRemoveEvent.class, listener);
    }

    public void addDownloadListener(AttachmentDownloadListener listener) {
        listen(AttachmentDownLoadEvent.class, listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        listen(AttachmentMarkEvent.class, listener);
    }

    public void setAllowMobUpload(boolean allowMobUpload) {
        update("allowMobUpload", allowMobUpload);
    }

    public String getEntryKey() {
        return (String) getMeta().get("entryKey");
    }

    public boolean isAnyEntryGridField() {
        return getEntryKey() != null;
    }
}
