/*
 * Exercises the attachment file service that FileServiceFactory returns. That service stores
 * files, writes one row per upload to bos_svc_attachment, and records backups of deleted files in
 * bos_backup_data_record. Each test gets a new temporary storage root and empty tables, and
 * tearDown clears the three properties that switch behaviour. The tests cover upload and delete
 * with backup, answering row numbers instead of paths once ATTACHMENT_ENCRPTY_PATH is true, a
 * background digest, removing stored files when saving rows fails, shared-path and record-only
 * deletes, and zipped batch downloads that resolve numbers.
 */
package kd.bos.service.attachment;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.manage.ImageManageService;
import kd.bos.attachment.recover.FileDeleteItemExt;
import kd.bos.cache.TempTransResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.impl.LocalFileService;
import kd.bos.fileservice.recycle.FileDeleteItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.attachment.Callbacks;

/**
 * Callbacks supplies get, which calls the HTTP host and answers the status followed by the body,
 * as in "200 quux".
 */
public class AttachFileServiceTest extends Callbacks {
    private static final String ATT = "bos_svc_attachment";
    private static final String REC = "bos_backup_data_record";

    @Before
    public void useFreshRoot() throws IOException {
        // A new directory per test stops files from earlier tests from satisfying exists checks.
        System.setProperty("fileserver.root", Files.createTempDirectory("afs").toString());
        BusinessDataServiceHelper.table(ATT).clear();
        BusinessDataServiceHelper.table(REC).clear();
        RequestContext.getOrCreate();
    }

    @After
    public void tearDown() {
        System.clearProperty("fileserver.root");
        System.clearProperty("fileservice.ext.classname");
        System.clearProperty("ATTACHMENT_ENCRPTY_PATH");
    }

    /**
     * Rows count UTF-8 bytes, so "hello" gives size 5.
     */
    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static FileItem item(String name, String path, String content) {
        return new FileItem(name, path, in(content));
    }

    /**
     * The stream is closed after reading, so each stream can be read once.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            return IOUtils.toString(i, StandardCharsets.UTF_8);
        }
    }

    /**
     * Scans every row and returns the first one whose path matches, or null. A null result shows
     * that a row was removed.
     */
    private static DynamicObject row(String path) {
        for (DynamicObject r : BusinessDataServiceHelper.table(ATT).values()) {
            if (path.equals(r.getString("path"))) {
                return r;
            }
        }
        return null;
    }

    private static List<DynamicObject> records() {
        return new ArrayList<>(BusinessDataServiceHelper.table(REC).values());
    }

    @Test
    public void uploadRecordsRowsAndDeleteBacksUpTheFile() throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // upload answers the stored paths in item order.
        List<String> paths = fs.upload(new FileItem[] { item("a.txt", "/bos/a.txt", "hello"), item("b.pdf", "/bos/b.pdf", "pdf") });
        assertEquals(Arrays.asList("/bos/a.txt", "/bos/b.pdf"), paths);
        DynamicObject a = row("/bos/a.txt");
        assertEquals("a.txt", a.getString("name"));
        assertEquals("txt", a.getString("ext"));
        assertEquals(5L, a.getLong("size"));
        assertEquals("pdf", row("/bos/b.pdf").getString("ext"));
        // Reading by the row's number returns the content, so the number works as an identifier as
        // well as the path.
        assertEquals("hello", read(fs.getInputStream(a.getString("number"))));

        // Deleting by path removes the file and the row. It also writes a backup record with
        // status "0", the original path and a readable backup copy.
        fs.delete("/bos/a.txt");
        assertFalse(fs.exists("/bos/a.txt"));
        assertNull(row("/bos/a.txt"));
        DynamicObject rec = records().get(0);
        assertEquals("0", rec.getString("status"));
        assertEquals("/bos/a.txt", rec.getString("originalpath"));
        assertEquals("hello", read(fs.getInputStream(rec.getString("backuppath"))));
    }

    @Test
    public void pathMappingAnswersNumbersThatEveryReadAccepts() throws Exception {
        // FilePathService is installed as the extension, but the first upload comes before
        // ATTACHMENT_ENCRPTY_PATH is set, so it still answers the plain path.
        System.setProperty("fileservice.ext.classname", FilePathService.class.getName());
        FileService fs = FileServiceFactory.getAttachmentFileService();
        assertEquals("/m/p.txt", fs.upload(item("p.txt", "/m/p.txt", "p")));
        // Once the property is true, upload answers the row's number. The HTTP download, download,
        // exists and preview calls all accept that number, and the preview link holds the
        // URL-encoded real path.
        System.setProperty("ATTACHMENT_ENCRPTY_PATH", "true");
        String no = fs.upload(item("q.txt", "/m/q.txt", "quux"));
        assertEquals(row("/m/q.txt").getString("number"), no);
        assertEquals("200 quux", get("/attachment/download.do?path=" + no));
        assertEquals("quux", read(fs.download(no, new HashMap<>(), null)));
        assertTrue(fs.exists(no));
        assertTrue(fs.preview("q.txt", no, "ua").toString().contains(URLEncoder.encode("/m/q.txt", "UTF-8")));

        // moveTempFile also answers the row number as the path.
        List<TempTransResult> moved = fs.moveTempFile(Arrays.asList(item("t.txt", "/m/t.txt", "t")));
        assertEquals(row("/m/t.txt").getString("number"), moved.get(0).getPath());
        // A service built with ImageManageService appends the image extension to the number, so
        // this upload answers the number plus ".png".
        String img = new AttachFileService(new LocalFileService(), new ImageManageService()).upload(item("i.png", "/m/i.png", "i"));
        assertEquals(row("/m/i.png").getString("number") + ".png", img);
    }

    @Test
    public void digestIsFilledInTheBackgroundOnlyWhenAsked() throws Exception {
        // available() answers 0 at upload, so the size on the row is the one read back from storage
        FileItemExt d = new FileItemExt("d.txt", "/d/d.txt", new ByteArrayInputStream("digest me".getBytes("UTF-8")) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        d.setComputeDigest(true);
        FileServiceFactory.getAttachmentFileService().upload(new FileItem[] { d, item("e.txt", "/d/e.txt", "plain") });
        String md5 = DigestUtils.md5Hex("digest me");
        DynamicObject row = row("/d/d.txt");
        for (int i = 0; i < 200 && !md5.equals(row.getString("identify")); i++) {
            Thread.sleep(20);
        }
        assertEquals(md5, row.getString("identify"));
        // 9 is the byte length of "digest me", read back from storage because available() answered
        // 0.
        assertEquals(9L, row.getLong("size"));
        // The item that asked for no digest keeps a blank identify. trim() lets a blank of spaces
        // pass.
        assertEquals("", row("/d/e.txt").getString("identify").trim());
        assertEquals(5L, row("/d/e.txt").getLong("size"));
    }

    @Test
    public void failureAfterStoringRemovesTheStoredFiles() {
        // Saving rows fails after the files were stored. Both upload paths wrap the failure in
        // AttachFileException with the original as its cause.
        AttachManageService broken = new AttachManageService() {
            @Override
            public List<String> saveAttach(List<AttachInfo> infos) {
                throw new IllegalStateException("db down");
            }
        };
        FileService fs = new AttachFileService(new LocalFileService(), broken);
        try {
            fs.upload(new FileItem[] { item("1.txt", "/f/1.txt", "1"), item("2.txt", "/f/2.txt", "2") });
            fail();
        } catch (AttachFileException e) {
            assertEquals("db down", e.getCause().getMessage());
        }
        try {
            fs.compressPicUpload(item("3.png", "/f/3.png", "3"), 1024);
            fail();
        } catch (AttachFileException e) {
            assertEquals("db down", e.getCause().getMessage());
        }
        // No stored file survives, including the first of the two batch files.
        for (String p : new String[] { "/f/1.txt", "/f/2.txt", "/f/3.png" }) {
            assertFalse(p, LocalFileService.file(p).exists());
        }
    }

    @Test
    public void compressPicUploadRecordsItsRow() {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // The size recorded is 3, the byte count of "png".
        assertEquals("/c/c.png", fs.compressPicUpload(item("c.png", "/c/c.png", "png"), 1024));
        assertEquals(3L, row("/c/c.png").getLong("size"));
        assertEquals("c.png", row("/c/c.png").getString("name"));
    }

    @Test
    public void deleteKeepsSharedFilesAndOnlyRecordKeepsEverything() {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // Two uploads to one path give two rows that share one file. A delete by path then answers
        // "" and keeps the file and both rows without writing a backup record.
        fs.upload(item("s.txt", "/s/s.txt", "shared"));
        fs.upload(item("s2.txt", "/s/s.txt", "shared"));
        assertEquals("", fs.delete(new FileDeleteItem("/s/s.txt")));
        assertTrue(fs.exists("/s/s.txt"));
        assertEquals(2, BusinessDataServiceHelper.table(ATT).size());
        assertTrue(records().isEmpty());

        fs.upload(item("o.txt", "/s/o.txt", "only"));
        // A record-only delete is addressed by the row number. It answers "", keeps the file and
        // the row, fills the delete info with the row's name and writes a record flagged
        // onlyrecord.
        FileDeleteItemExt only = new FileDeleteItemExt(row("/s/o.txt").getString("number"));
        only.setOnlyRecord(true);
        assertEquals("", fs.delete(only));
        assertTrue(fs.exists("/s/o.txt"));
        assertNotNull(row("/s/o.txt"));
        assertEquals("o.txt", only.getAttachmentDeleteInfo().getAttachManageInfo().getName());
        DynamicObject rec = records().get(0);
        assertEquals("/s/o.txt", rec.getString("originalpath"));
        assertTrue(rec.getBoolean("onlyrecord"));

        // A plain delete afterwards answers a backup path that points to a real file, and it adds
        // a second record.
        String backup = fs.delete(new FileDeleteItem("/s/o.txt"));
        assertTrue(LocalFileService.file(backup).isFile());
        assertFalse(fs.exists("/s/o.txt"));
        assertEquals(2, records().size());
    }

    @Test
    public void batchDownloadResolvesNumbersInFilesAndFolders() throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        fs.upload(new FileItem[] { item("x.txt", "/z/x.txt", "xx"), item("y.txt", "/z/y.txt", "yy") });
        // The request names files by row numbers. A Dir takes a name, its files and its
        // subfolders, and nested names become zip prefixes, so y.txt lands at d/e/y.txt.
        BatchDownloadRequest.File x = new BatchDownloadRequest.File("x.txt", row("/z/x.txt").getString("number"));
        BatchDownloadRequest.File y = new BatchDownloadRequest.File("y.txt", row("/z/y.txt").getString("number"));
        BatchDownloadRequest.Dir e = new BatchDownloadRequest.Dir("e", new BatchDownloadRequest.File[] { y }, null);
        BatchDownloadRequest.Dir d = new BatchDownloadRequest.Dir("d", null, new BatchDownloadRequest.Dir[] { e });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fs.batchDownload(new BatchDownloadRequest(new BatchDownloadRequest.File[] { x }, new BatchDownloadRequest.Dir[] { d }), out, "ua");
        Map<String, String> zip = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            // Every entry is read into a map from entry name to UTF-8 content.
            for (ZipEntry en; (en = z.getNextEntry()) != null;) {
                zip.put(en.getName(), IOUtils.toString(z, StandardCharsets.UTF_8));
            }
        }
        assertEquals("xx", zip.get("x.txt"));
        assertEquals("yy", zip.get("d/e/y.txt"));
    }
}
