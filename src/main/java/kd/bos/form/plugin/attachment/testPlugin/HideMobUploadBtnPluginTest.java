/*
 * Turns off mobile upload on the head attachment field and the attachment panel once new bill data
 * is created. Both controls are found by key, so the form must define "my_head_attfield" and
 * "attachmentpanel".
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.field.AttachmentEdit;

public class HideMobUploadBtnPluginTest extends AbstractBillPlugIn {
    private static final String KEY_ATTACHMENTFILED = "my_head_attfield";
    private static final String KEY_ATTACHMENTPANEL = "attachmentpanel";

    @Override
    public void afterCreateNewData(EventObject e) {
        AttachmentEdit attachmentEdit = this.getControl(KEY_ATTACHMENTFILED);
        attachmentEdit.setAllowMobUpload(false);
        AttachmentPanel attachmentPanel = this.getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.setAllowMobUpload(false);
    }
}
