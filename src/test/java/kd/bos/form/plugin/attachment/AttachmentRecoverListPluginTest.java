/*
 * Tests the list of backup records from which a user puts deleted attachment files back. Each test
 * points the file server at a new temp directory and clears the attachment and backup-record
 * tables. removed uploads a file through the attachment file service and then deletes it, which
 * leaves a backup record whose originalpath is that path. The list is opened on the record entity,
 * rows are selected in billlistap, and recover_file or recover_data_file is clicked. The tests
 * check the restored content, the record status changing from 0 to 1, the messages, and the
 * selection checks that run before any work.
 */
package kd.bos.form.plugin.attachment;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentRecoverListPluginTest {
    private static final String ATT = "bos_svc_attachment";
    private static final String REC = "bos_backup_data_record";
    private FileService fs;

    @Before
    public void setUp() throws IOException {
        // A new temp root for each test keeps one test's files out of the next; tearDown clears
        // the property.
        System.setProperty("fileserver.root", Files.createTempDirectory("rec").toString());
        BusinessDataServiceHelper.table(ATT).clear();
        BusinessDataServiceHelper.table(REC).clear();
        RequestContext.getOrCreate();
        fs = FileServiceFactory.getAttachmentFileService();
    }

    @After
    public void tearDown() {
        System.clearProperty("fileserver.root");
    }

    /** Uploads a file through the attachment file service, removes it, answers its backup record. */
    private DynamicObject removed(String path, String content) {
        // The file name is the text after the last '/', e.g. "/r/r.txt" gives "r.txt".
        fs.upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
        fs.delete(path);
        // Returns the record whose originalpath equals the path, and fails the test if the delete
        // left no such record.
        for (DynamicObject r : BusinessDataServiceHelper.table(REC).values()) {
            if (path.equals(r.getString("originalpath"))) {
                return r;
            }
        }
        throw new AssertionError("no record of " + path);
    }

    private static FormView openList() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(REC);
        return FormView.open(p);
    }

    private static BillList list(FormView v) {
        return v.getControl("billlistap");
    }

    private String read(String path) throws IOException {
        try (InputStream in = fs.getInputStream(path)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void recoverFilePutsTheFileBackAndRefreshesTheList() throws IOException {
        DynamicObject rec = removed("/r/r.txt", "keep");
        assertFalse(fs.exists("/r/r.txt"));
        FormView v = openList();
        list(v).select(rec.getPkValue());
        v.click("recover_file");
        assertEquals("keep", read("/r/r.txt"));
        // Status "1" marks the record as recovered; recover_file restores only the file and adds
        // no attachment row.
        assertEquals("1", rec.getString("status"));
        assertTrue(BusinessDataServiceHelper.table(ATT).isEmpty());
        String page = v.render();
        assertTrue(page, page.contains("success: 附件恢复任务已结束。"));
        // After the job the selection is cleared and the page asks for a list refresh.
        assertTrue(list(v).getSelectedRows().isEmpty());
        assertTrue(page, page.contains("\"refresh\":true"));
    }

    @Test
    public void recoverDataFileRestoresFilesAndTheirRows() throws IOException {
        DynamicObject a = removed("/r/a.txt", "aa");
        DynamicObject b = removed("/r/b.txt", "bb");
        FormView v = openList();
        list(v).select(a.getPkValue(), b.getPkValue());
        v.click("recover_data_file");
        // Each restored file is read back at the path held in its record's number.
        assertEquals("aa", read(a.getString("number")));
        assertEquals("bb", read(b.getString("number")));
        assertEquals("1", a.getString("status"));
        assertEquals("1", b.getString("status"));
    }

    @Test
    public void selectionIsCheckedBeforeTheJobRuns() {
        FormView v = openList();
        v.click("recover_file");
        assertTrue(v.render().contains("tip: 请选择要执行的数据。"));

        // Makes 1001 ids, one more than the 1000 limit; the ids need not exist, because the count
        // tip is shown instead.
        Object[] many = new Object[1001];
        for (int i = 0; i < many.length; i++) {
            many[i] = 2000000000000L + i;
        }
        list(v).select(many);
        v.click("recover_file");
        assertTrue(v.render().contains("tip: 恢复操作最多支持1000条数据，请重新选择数据。"));

        // done is recovered first, so the mixed selection is refused as a whole: the selection is
        // cleared, and the other record keeps status 0 with its file still absent.
        DynamicObject done = removed("/r/d.txt", "d");
        DynamicObject open = removed("/r/o.txt", "o");
        list(v).select(done.getPkValue());
        v.click("recover_file");
        list(v).select(done.getPkValue(), open.getPkValue());
        v.click("recover_data_file");
        assertTrue(v.render().contains("error: 选择的数据中存在已恢复的备份数据，请重新选择要执行的数据。"));
        assertTrue(list(v).getSelectedRows().isEmpty());
        assertEquals("0", open.getString("status"));
        assertFalse(fs.exists("/r/o.txt"));
    }
}
