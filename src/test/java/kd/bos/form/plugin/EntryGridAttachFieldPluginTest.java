/*
 * Tests the upload page opened from the entry-grid attachment field of bos_attachment_demo. setUp
 * stores three bd_attachment rows, opens the bill with a listening plug-in and adds entry row 77
 * that references them. Each test opens the page by clicking that field. The tests cover the
 * page's limits and enabled state, removal and write-back of ids on close, refusals to close, and
 * forwarding of control events to the bill's plug-ins.
 */
package kd.bos.form.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;

public class EntryGridAttachFieldPluginTest {
    private FormView bill;
    private DynamicObject row;
    /**
     * JUnit creates a new instance per test, so this list starts empty in every test; BillPlugin
     * appends each forwarded event so the order received can be compared with the order fired.
     */
    private final List<EventObject> heard = new ArrayList<>();

    /** A plug-in of the bill: hears the forwarded events. */
    public class BillPlugin extends AbstractFormPlugin
            implements AttachmentDownloadListener, AttachmentMarkListener, BeforeAttachmentRemoveListener {
        public void attachmentAfterDownload(AttachmentDownLoadEvent e) {
            heard.add(e);
        }

        public void mark(AttachmentMarkEvent e) {
            heard.add(e);
        }

        public void beforeAttachmentRemove(BeforeAttachmentRemoveEvent e) {
            heard.add(e);
        }
    }

    @Before
    public void setUp() {
        // Replacing the context and clearing REMOVALS ensures the removal assertions see only what
        // the current test records.
        RequestContext.set(null);
        RequestContext.getOrCreate();
        AttachmentFieldServiceHelper.REMOVALS.clear();
        att(1L, "B", "a.pdf", null);
        att(2L, "B", "b.pdf", null);
        att(3L, "A", "c.pdf", null);
        bill = MobileUploadFixture.open("bos_attachment_demo");
        bill.getService(FormViewPluginProxy.class).getPlugIns().add(new BillPlugin());
        row = BusinessDataServiceHelper.newDynamicObject("entryentity");
        row.set("id", 77L);
        row.set("entryattfield", Arrays.asList(1L, 2L, 3L));
        bill.getModel().getEntryEntity("entryentity").add(row);
    }

    private static DynamicObject att(long id, String status, String name, String tempPageId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        row.set("id", id);
        row.set("status", status);
        row.set("name", name);
        // A non-null tempPageId marks the row as a temporary upload tied to that page, which is
        // how tests simulate files uploaded on the entry page before it closes.
        row.set("tempfile", tempPageId != null);
        row.set("pageid", tempPageId);
        BusinessDataServiceHelper.table("bd_attachment").put(id, row);
        return row;
    }

    /** A click on the entry row's attachment field opens its upload page. */
    private FormView entryPage() {
        bill.click("entryattfield", 0);
        // The most recently shown form is the page the click just opened.
        return bill.getShownForms().get(bill.getShownForms().size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(FormView page) {
        return (Map<String, Object>) page.getControl("attachmentfield").getMeta().get("item");
    }

    @Test
    public void editRowAttachmentsAndReturnThem() {
        FormView page = entryPage();
        Map<String, Object> item = item(page);
        // maxatmcount is 2, yet the page model below still holds all three ids already on row 77.
        assertEquals(2, item.get("maxatmcount"));
        assertEquals(30, item.get("maxatmsize"));
        assertEquals("entryattfield", item.get("pKey"));
        assertEquals(3, ((List<?>) page.getModel().getValue("attachmentfield")).size());
        assertTrue(page.render().contains("#attachmentfield AttachmentEdit enabled=true"));

        // Dropping id 2 removes it at once: one removal is recorded for entry 77 and its
        // bd_attachment row is gone before the page closes.
        page.getModel().setValue("attachmentfield", new Object[] {1L, 3L});
        assertEquals(Arrays.asList("ENTRY bos_attachment_demo/t_demo_entry [2] entries [77]"), AttachmentFieldServiceHelper.REMOVALS);
        assertNull(BusinessDataServiceHelper.loadSingle(2L, "bd_attachment"));

        DynamicObject uploaded = att(4L, "A", "d.pdf", page.getPageId());
        // After close the row holds only id 1, while temporary row 4 becomes permanent, bound to
        // the bill entity and entry 77, and the page leaves the session.
        page.close();
        assertEquals(Arrays.asList(1L), row.get("entryattfield"));
        assertFalse(uploaded.getBoolean("tempfile"));
        assertEquals("bos_attachment_demo", uploaded.getString("entitynum"));
        assertEquals("77", uploaded.getString("entrypkid"));
        assertNull(SessionManager.getCurrent().getView(page.getPageId()));

        // With the bill's field disabled, a newly opened page renders its attachment control
        // disabled.
        bill.setEnable(false, "entryattfield");
        assertTrue(entryPage().render().contains("#attachmentfield AttachmentEdit enabled=false"));
    }

    @Test
    public void closeRefusedWhileUploadingOrTimedOutAndVanishedFileTipsParent() {
        FormView page = entryPage();
        // A non-empty UploadingAtt plus pageId cache entry makes close show a tip instead of
        // closing.
        page.getPageCache().put("UploadingAtt" + page.getPageId(), "[{}]");
        page.close();
        assertTrue(page.render().contains("tip: 附件上传中，请稍后再试。"));
        page.getPageCache().remove("UploadingAtt" + page.getPageId());
        // A temporary file whose tempfile URL id is gone makes close stop with an OK confirm
        // listing it, and the view stays in the session; row 5 is removed afterwards so later
        // closes can proceed.
        att(5L, "A", "late.docx", page.getPageId()).set("url", UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=tempfile&id=gone");
        page.close();
        assertTrue(page.render().contains("confirm OK: 临时附件已超时，请重新上传以下文件:\r\nlate.docx\r\n"));
        assertSame(page, SessionManager.getCurrent().getView(page.getPageId()));
        BusinessDataServiceHelper.table("bd_attachment").remove(5L);

        // Id 99 has no bd_attachment row, so close drops it and tips the bill that attachments
        // changed; a custom.tips entry in the bill's page cache replaces that default tip.
        row.set("entryattfield", Arrays.asList(1L, 99L));
        entryPage().close();
        assertEquals(Arrays.asList(1L), row.get("entryattfield"));
        assertTrue(bill.render().contains("tip: 附件已发生改动，请重新打开分录附件窗口查看。"));
        bill.getPageCache().put("custom.tips", "行附件变了");
        row.set("entryattfield", Arrays.asList(99L));
        entryPage().close();
        assertTrue(bill.render().contains("tip: 行附件变了"));
    }

    @Test
    public void attachmentEventsReachBillPlugins() {
        FormView page = entryPage();
        // Of two uploaded files only y.pdf is kept, and a tip reports that the first upload was
        // cancelled.
        List<Map<String, Object>> kept = page.upload("attachmentfield",
                Arrays.asList(MobileUploadFixture.file("x.pdf"), MobileUploadFixture.file("y.pdf")));
        assertEquals("y.pdf", kept.get(0).get("name"));
        assertEquals(1, kept.size());
        assertTrue(page.render().contains("tip: 取消上传第一个文件成功。"));

        Object field = page.getControl("attachmentfield");
        List<EventObject> sent = Arrays.asList(new BeforeAttachmentRemoveEvent(field), new AttachmentDownLoadEvent(field),
                new AttachmentMarkEvent(field));
        // Each event fired on the page's control reaches the bill plug-in, in the same order.
        for (EventObject e : sent) {
            page.getControl("attachmentfield").fire(e);
        }
        assertEquals(sent, heard);

        // The upload added a fourth entry at index 3, and after close the row holds 1, 2 and that
        // new id, in that order.
        Object id = ((DynamicObjectCollection) page.getModel().getValue("attachmentfield")).get(3).get("fbasedataid_id");
        page.close();
        assertEquals(Arrays.asList(1L, 2L, id), row.get("entryattfield"));
    }
}
