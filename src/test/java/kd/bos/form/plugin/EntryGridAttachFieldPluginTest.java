package kd.bos.form.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;

public class EntryGridAttachFieldPluginTest {
    private FormView bill;
    private final List<EventObject> heard = new ArrayList<>();
    private Object returned;

    /** A plug-in of the bill: hears the forwarded events and the entry page's close. */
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

        public void closedCallBack(ClosedCallBackEvent e) {
            returned = e.getReturnData();
        }
    }

    @Before
    public void setUp() {
        RequestContext.set(null);
        RequestContext.getOrCreate();
        AttachmentFieldServiceHelper.REMOVALS.clear();
        att(1L, "B", "a.pdf", null);
        att(2L, "B", "b.pdf", null);
        att(3L, "A", "c.pdf", null);
        bill = MobileUploadFixture.open("bos_attachment_demo");
        bill.getService(FormViewPluginProxy.class).getPlugIns().add(new BillPlugin());
    }

    private static DynamicObject att(long id, String status, String name, String tempPageId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        row.set("id", id);
        row.set("status", status);
        row.set("name", name);
        row.set("tempfile", tempPageId != null);
        row.set("pageid", tempPageId);
        BusinessDataServiceHelper.table("bd_attachment").put(id, row);
        return row;
    }

    private FormView entryPage(Object... params) {
        Map<String, Object> cus = new HashMap<>();
        cus.put("r", 2);
        cus.put("k", "entryattfield");
        cus.put("v", Arrays.asList(1L, 2L, 3L));
        cus.put("tempAttPageId", bill.getPageId());
        cus.put("entityNum", "bos_attachment_demo");
        cus.put("tableName", "t_demo_entry");
        cus.put("billentrypkid", 77L);
        cus.put("maxAtmCount", 2);
        cus.put("maxAtmSize", 30);
        cus.put("extendName", "pdf");
        for (int i = 0; i < params.length; i += 2) {
            cus.put((String) params[i], params[i + 1]);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_entryattach_upload");
        p.setCustomParams(cus);
        p.setCloseCallBack(new CloseCallBack(bill.getService(FormViewPluginProxy.class).getPlugIns().get(1), "entryatt"));
        bill.showForm(p);
        return bill.getShownForms().get(bill.getShownForms().size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static String sorted(Object map) {
        return String.valueOf(new TreeMap<>((Map<String, Object>) map));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(FormView page) {
        return (Map<String, Object>) page.getControl("attachmentfield").getMeta().get("item");
    }

    @Test
    public void editRowAttachmentsAndReturnThem() {
        FormView page = entryPage();
        Map<String, Object> item = item(page);
        assertEquals(2, item.get("maxatmcount"));
        assertEquals(30, item.get("maxatmsize"));
        assertEquals("pdf", item.get("ext"));
        assertEquals("entryattfield", item.get("pKey"));
        assertEquals(3, ((List<?>) page.getModel().getValue("attachmentfield")).size());
        assertTrue(page.render().contains("#attachmentfield AttachmentEdit enabled=true"));

        page.getModel().setValue("attachmentfield", new Object[] {1L, 3L});
        assertEquals(Arrays.asList("ENTRY bos_attachment_demo/t_demo_entry [2] entries [77]"), AttachmentFieldServiceHelper.REMOVALS);
        assertNull(BusinessDataServiceHelper.loadSingle(2L, "bd_attachment"));

        DynamicObject uploaded = att(4L, "A", "d.pdf", page.getPageId());
        page.close();
        assertEquals("{data=[1], isChanged=true, isSuccessDelAtt=null, k=entryattfield, r=2}", sorted(returned));
        assertFalse(uploaded.getBoolean("tempfile"));
        assertEquals("bos_attachment_demo", uploaded.getString("entitynum"));
        assertEquals("77", uploaded.getString("entrypkid"));
        assertNull(SessionManager.getCurrent().getView(page.getPageId()));
    }

    @Test
    public void limitsLockAndSubEntryRemoval() {
        assertEquals(7, item(entryPage("fileSizeLimit", 7)).get("maxatmsize"));
        entryPage().close();
        assertEquals("{data=[1, 2], isChanged=false, isSuccessDelAtt=null, k=entryattfield, r=2}", sorted(returned));

        FormView page = entryPage("l", "TRUE", "maxAtmCount", "0", "maxAtmSize", 20, "extendName", "", "isFromSubEntry", true);
        Map<String, Object> item = item(page);
        item.values().removeIf(v -> v == null);
        assertEquals("{pKey=entryattfield, scd=true, sct=true, smk=true}", sorted(item));
        assertTrue(page.render().contains("#attachmentfield AttachmentEdit enabled=false"));
        page.getModel().setValue("attachmentfield", new Object[] {});
        assertEquals(Arrays.asList("SUB_ENTRY bos_attachment_demo/t_demo_entry [1, 2, 3] entries [77]"), AttachmentFieldServiceHelper.REMOVALS);

    }

    @Test
    public void closeRefusedWhileUploadingOrTimedOutAndVanishedFileTipsParent() {
        FormView page = entryPage();
        page.getPageCache().put("UploadingAtt" + page.getPageId(), "[{}]");
        page.close();
        assertTrue(page.render().contains("tip: 附件上传中，请稍后再试。"));
        page.getPageCache().remove("UploadingAtt" + page.getPageId());
        att(5L, "A", "late.docx", page.getPageId()).set("url", UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=tempfile&id=gone");
        page.close();
        assertTrue(page.render().contains("confirm OK: 临时附件已超时，请重新上传以下文件:\r\nlate.docx\r\n"));
        assertSame(page, SessionManager.getCurrent().getView(page.getPageId()));
        assertNull(returned);
        BusinessDataServiceHelper.table("bd_attachment").remove(5L);

        entryPage("v", Arrays.asList(1L, 99L)).close();
        assertEquals("{data=[1], isChanged=true, isSuccessDelAtt=null, k=entryattfield, r=2}", sorted(returned));
        assertTrue(bill.render().contains("tip: 附件已发生改动，请重新打开分录附件窗口查看。"));
        bill.getPageCache().put("custom.tips", "行附件变了");
        entryPage("v", Arrays.asList(99L)).close();
        assertTrue(bill.render().contains("tip: 行附件变了"));
    }

    @Test
    public void attachmentEventsReachBillPlugins() {
        FormView page = entryPage();
        List<Map<String, Object>> kept = page.upload("attachmentfield",
                Arrays.asList(MobileUploadFixture.file("x.pdf"), MobileUploadFixture.file("y.pdf")));
        assertEquals("y.pdf", kept.get(0).get("name"));
        assertEquals(1, kept.size());
        assertTrue(page.render().contains("tip: 取消上传第一个文件成功。"));

        Object field = page.getControl("attachmentfield");
        List<EventObject> sent = Arrays.asList(new BeforeAttachmentRemoveEvent(field), new AttachmentDownLoadEvent(field),
                new AttachmentMarkEvent(field));
        for (EventObject e : sent) {
            page.getControl("attachmentfield").fire(e);
        }
        assertEquals(sent, heard);
    }
}
