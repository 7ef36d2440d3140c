/*
 * Drives mobile upload end to end from the phone side. Each test resets the fixture without SMS
 * auth, opens the demo bill, asks it for a QR page on one of its controls, and opens the phone
 * form from that page's URL. The phone page takes its limits and its bill label from the chosen
 * control, uploads files to its own panel, and pushes them to the bill with uploadtopc. The tests
 * cover a good push, the cases that lock the phone page, attachment-field sources, permission and
 * in-progress checks, and the delete-all confirmation.
 */
package kd.bos.form.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.attachment.util.AttachmentConstant;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MobileUploadPluginTest {
    /**
     * Tip shown when the PC page or its cache is gone; it says the PC page is closed and asks for
     * a new scan.
     */
    private static final String LOCKED = "confirm OK: pc端页面已关闭，请重新扫码！";
    private FormView bill;

    @Before
    public void setUp() {
        MobileUploadFixture.reset(false);
        bill = MobileUploadFixture.open("bos_attachment_demo");
    }

    /**
     * Opens the QR page for the control on the given PC page and returns the phone form that its
     * URL opens.
     */
    private FormView scan(FormView pcPage, String controlKey) {
        return MobileUploadFixture.phone(MobileUploadFixture.url(pcPage.mobileUpload(controlKey)));
    }

    private static void uploadTwo(FormView phone) {
        phone.upload("mobileuploadattachpanel", Arrays.asList(MobileUploadFixture.file("a.jpg"), MobileUploadFixture.file("b.png")));
    }

    /**
     * A locked phone page must show the tip, disable both the panel and the toolbar, and hide the
     * bill label; all of these must hold.
     */
    private static void assertLocked(FormView phone, String tip) {
        String r = phone.render();
        assertTrue(r, r.contains(tip));
        assertTrue(r, r.contains("#mobileuploadattachpanel AttachmentPanel enabled=false"));
        assertTrue(r, r.contains("#mtoolbarap Toolbar enabled=false") && r.contains("#billmessagelabelap Label visible=false"));
    }

    @Test
    public void phonePushesFilesToBillPanel() {
        FormView phone = scan(bill, "attachmentpanel");
        // Read before the push, because after a good push the QR page is no longer in the session.
        String qrPageId = bill.getShownForms().get(0).getPageId();
        Map<String, Object> meta = phone.getControl("mobileuploadattachpanel").getMeta();
        // Limits come from the bill's attachmentpanel: 10 as the size limit, 3 as the count limit,
        // only jpg and png, and duplicate names checked.
        assertEquals(10, meta.get("maxatmsize"));
        assertEquals(3, meta.get("maxatmcount"));
        assertEquals("jpg,png", meta.get("ext"));
        assertEquals(true, meta.get("checkDuplicateFileName"));
        assertEquals("单据编号：DEMO-0001", phone.getControl("billmessagelabelap").getMeta().get("text"));

        uploadTwo(phone);
        phone.click("uploadtopc");
        String pushed = bill.render();
        assertTrue(pushed, pushed.contains("name=a.jpg") && pushed.contains("name=b.png"));
        // Splitting on dragseq=0 gives one more piece than there are matches, so 2 means both
        // pushed files carry dragseq 0.
        assertEquals(2, pushed.split("dragseq=0").length - 1);
        assertNull(bill.getPageCache().get(AttachmentConstant.CACHE_KEY_SYNC_ATTACH));
        assertTrue(phone.render(), phone.render().contains("message: 推送成功。"));
        // After the push the phone panel is emptied and the QR page is removed from the session.
        assertTrue(((AttachmentPanel) phone.getControl("mobileuploadattachpanel")).getAttachmentData().isEmpty());
        assertNull(SessionManager.getCurrent().getView(qrPageId));
    }

    @Test
    public void staleQrClosedPageOrLostCacheLocks() {
        // Three ways to lock the phone page: a checkId other than the issued gs-1, a bill cache
        // without the control key, and a bill closed after the scan.
        String url = MobileUploadFixture.url(bill.mobileUpload("attachmentpanel"));
        // The tip says the QR code has expired or was already used.
        assertLocked(MobileUploadFixture.phone(url.replace("checkId=gs-1", "checkId=x")), "二维码已失效或已被使用，请重新生成二维码！");

        // With the control key gone, the same URL that would otherwise open now locks.
        bill.getPageCache().remove("redis_key_mobile_upload_control_key");
        assertLocked(MobileUploadFixture.phone(url), LOCKED);

        FormView phone = scan(bill, "attachmentpanel");
        uploadTwo(phone);
        bill.close();
        phone.click("uploadtopc");
        assertLocked(phone, LOCKED);
        // A refused push keeps the phone's two files.
        assertEquals(2, ((AttachmentPanel) phone.getControl("mobileuploadattachpanel")).getAttachmentData().size());
    }

    @Test
    public void attachmentFieldSourcesAndTheirRows() {
        // Scanning the attachmentfield takes that field's own limits: 5 and pdf,docx.
        FormView phone = scan(bill, "attachmentfield");
        assertEquals(5, phone.getControl("mobileuploadattachpanel").getMeta().get("maxatmsize"));
        assertEquals("pdf,docx", phone.getControl("mobileuploadattachpanel").getMeta().get("ext"));
        assertEquals("单据编号：DEMO-0001", phone.getControl("billmessagelabelap").getMeta().get("text"));
        uploadTwo(phone);
        // Without the parent-row entry in the bill cache the push has no target, so it locks and
        // writes no sync entry.
        bill.getPageCache().remove(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_PARENT_ROW);
        phone.click("uploadtopc");
        assertLocked(phone, LOCKED);
        assertNull(bill.getPageCache().get(AttachmentConstant.CACHE_KEY_SYNC_ATTACH));

        // An entry-row field labels the phone page with the entry entity instead of the bill
        // number.
        assertEquals("单据分录：entryentity", scan(bill, "entryattfield").getControl("billmessagelabelap").getMeta().get("text"));

        // the entry grid's upload page: the control is its k param and the bill is its parent
        bill.click("entryattfield");
        // The newest shown form is the entry grid's upload page that the click opened.
        FormView entryPage = bill.getShownForms().get(bill.getShownForms().size() - 1);
        phone = scan(entryPage, "attachmentfield");
        assertEquals("单据分录：entryentity", phone.getControl("billmessagelabelap").getMeta().get("text"));
        uploadTwo(phone);
        phone.click("uploadtopc");
        entryPage.close();
        // Closing the entry page hands the pushed files to entryattfield of the first entryentity
        // row, so that row holds two.
        assertEquals(2, ((List<?>) bill.getModel().getEntryEntity("entryentity").get(0).get("entryattfield")).size());
    }

    @Test
    public void uploadPermissionInProgressAndEmptyList() {
        // With the permission check on and no grant for user 1001, the phone page reports no
        // upload right and refuses the push.
        SystemParamServiceHelper.setCustomParameter("CHECK_FILE_PERMISSION", "true");
        FormView phone = scan(bill, "attachmentpanel");
        String r = phone.render();
        assertTrue(r, r.contains("\"setAttPermission\":[{\"upload\":{\"msg\":\"无“bos_attachment_demo”的“上传”权限，请联系管理员。\",\"upload\":false}}]"));
        uploadTwo(phone);
        phone.click("uploadtopc");
        assertTrue(phone.render().contains("error: 无“bos_attachment_demo”的“上传”权限，请联系管理员。"));
        assertNull(bill.getPageCache().get(AttachmentConstant.CACHE_KEY_SYNC_ATTACH));

        // After the grant, a new scan reports upload as allowed.
        PermissionServiceHelper.grant(1001L, "bos_attachment_demo", "2NJ5SR4NUEJ=");
        assertTrue(scan(bill, "attachmentpanel").render().contains("\"setAttPermission\":[{\"upload\":{\"msg\":\"\",\"upload\":true}}]"));
        // An UploadingAtt entry keyed by the phone's page id marks an upload still running; the
        // push only shows a tip until the entry is removed.
        phone.getPageCache().put("UploadingAtt" + phone.getPageId(), "[{\"name\":\"c.jpg\"}]");
        phone.click("uploadtopc");
        assertTrue(phone.render().contains("tip: 附件上传中，请稍后再试。"));
        phone.getPageCache().remove("UploadingAtt" + phone.getPageId());
        // Deleting all with Yes empties the panel, so the next push asks for a phone upload first
        // and writes nothing to the bill.
        phone.click("deleteall");
        phone.answer(MessageBoxResult.Yes);
        phone.click("uploadtopc");
        assertTrue(phone.render().contains("confirm OK: 请在手机端上传文件后再上传电脑。"));
        assertNull(bill.getPageCache().get(AttachmentConstant.CACHE_KEY_SYNC_ATTACH));
    }

    @Test
    public void deleteAllAsksFirst() {
        FormView phone = scan(bill, "attachmentpanel");
        // With nothing uploaded, delete-all only says there is nothing to delete; with files it
        // asks OK/Cancel, No keeps both files and Yes clears them.
        phone.click("deleteall");
        assertTrue(phone.render().contains("confirm OK: 无可删除的文件。"));
        uploadTwo(phone);
        phone.click("deleteall");
        assertTrue(phone.render().contains("confirm OKCancel: 文件删除后将无法上传电脑，确定删除该文件？"));
        phone.answer(MessageBoxResult.No);
        AttachmentPanel panel = phone.getControl("mobileuploadattachpanel");
        assertEquals(2, panel.getAttachmentData().size());
        phone.click("deleteall");
        phone.answer(MessageBoxResult.Yes);
        assertTrue(panel.getAttachmentData().isEmpty());
    }
}
