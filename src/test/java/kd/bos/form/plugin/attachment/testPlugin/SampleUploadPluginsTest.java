/*
 * Checks the sample upload plugins on the two demo bills. On bos_attachment_demo each upload to
 * the panel or to the attachment field drops its first file with a tip. The image list keeps every
 * file and reports an error-level message from its before-upload handler. On bos_attachment_demo2
 * both attachment controls are marked as not allowing mobile upload, so asking for it opens
 * nothing, while the first bill still returns a QR page.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;

public class SampleUploadPluginsTest {

    @Before
    public void setUp() {
        RequestContext.set(null);
        RequestContext.getOrCreate();
    }

    private static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return FormView.open(p);
    }

    /**
     * Each file is a one-entry map holding only a name, the same shape upload returns, so lists
     * compare with equals.
     */
    private static List<Map<String, Object>> files(String... names) {
        List<Map<String, Object>> files = new java.util.ArrayList<>();
        for (String name : names) {
            files.add(Collections.<String, Object>singletonMap("name", name));
        }
        return files;
    }

    @Test
    public void firstFileOfEachUploadIsCancelledAndImagesNotified() {
        FormView bill = open("bos_attachment_demo");
        bill.upload("attachmentpanel", files("one.pdf", "two.pdf"));
        // Of one.pdf and two.pdf, only the second stays on the panel.
        assertEquals(files("two.pdf"), ((AttachmentPanel) bill.getControl("attachmentpanel")).getAttachmentData());
        assertEquals(files("four.pdf"), bill.upload("attachmentfield", files("three.pdf", "four.pdf")));
        assertEquals(files("a.png", "b.png"), bill.upload("imagelistap", files("a.png", "b.png")));
        // Two cancel tips, one for each attachment upload, come before the image list's message,
        // in that order.
        assertTrue(bill.render(), bill.render().contains("  tip: 取消上传第一个文件成功。\n  tip: 取消上传第一个文件成功。\n"
                + "  error: ImageList BeforeUpload Success\n"));
    }

    @Test
    public void mobileUploadHiddenOnTheOtherBillOnly() {
        FormView bill = open("bos_attachment_demo2");
        for (String key : Arrays.asList("my_head_attfield", "attachmentpanel")) {
            assertEquals(false, bill.getControl(key).getMeta().get("allowMobUpload"));
            assertNull(bill.mobileUpload(key));
        }
        // A refused mobile upload also leaves no shown form behind.
        assertTrue(bill.getShownForms().isEmpty());
        assertNotNull(open("bos_attachment_demo").mobileUpload("attachmentpanel"));
    }
}
