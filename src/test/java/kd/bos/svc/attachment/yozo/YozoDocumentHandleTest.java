/*
 * Tests Yozo preview and edit links built by YozoDocumentHandle against the preview and edit
 * server addresses from ParamUtil, and the save callback they point to on
 * /attachment/v1/3rd/file/save. A second file is stored for this class and kept in its own path
 * field. sent parses a link's query into a map, and preview checks for success before parsing.
 * clearParams removes the two custom parameters before each test, so every test starts with the
 * default convert type and no extra parameters.
 */
package kd.bos.svc.attachment.yozo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.*;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.host.HttpHost;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.attachment.Callbacks;

/** J26: Yozo preview and editing against the host's Yozo server stand-in. */
public class YozoDocumentHandleTest extends Callbacks {

    /**
     * Hides Callbacks.path; every path used in this class refers to this file.
     */
    private static String path;

    @BeforeClass
    public static void storeFile() throws Exception {
        path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("合同.docx", "/t1/a1/yozo/合同.docx",
                new ByteArrayInputStream("docx".getBytes(StandardCharsets.UTF_8))));
    }

    @Before
    public void clearParams() {
        SystemParamServiceHelper.setCustomParameter("YOZO_PREVIEW_CUSTOM_PARAMS", null);
        SystemParamServiceHelper.setCustomParameter("YOZO_HIGH_DEFINITION_PREVIEW_OFFICE", null);
    }

    /** What the server got, as its answered URL carries it. */
    private static Map<String, String> sent(String url) {
        Map<String, String> m = new HashMap<>();
        // When a name repeats, the last value wins.
        for (NameValuePair p : URLEncodedUtils.parse(URI.create(url), StandardCharsets.UTF_8)) {
            m.put(p.getName(), p.getValue());
        }
        return m;
    }

    private static Map<String, String> preview(String name, Map<String, Object> watermark) {
        // The name decides the file type; the path decides which stored file is linked.
        Map<String, Object> r = YozoDocumentHandle.createYozoPreViewResult(name, path, watermark);
        assertEquals(r.toString(), "success", r.get("status"));
        return sent((String) r.get("url"));
    }

    @Test
    public void previewAnswersViewUrlOfGuestFileUrl() throws Exception {
        Map<String, Object> r = YozoDocumentHandle.createYozoPreViewResult("合同.docx", path);
        assertEquals("success", r.get("status"));
        assertEquals(true, r.get("support"));
        String url = (String) r.get("url");
        assertTrue(url, url.startsWith(ParamUtil.getYozoPreviewServerAddress() + "/view?"));
        Map<String, String> got = sent(url);
        // Defaults for a docx preview: convertType 0, isPrint 1, and no watermark keys when none
        // are given.
        assertEquals("0", got.get("convertType"));
        assertEquals("1", got.get("isPrint"));
        assertFalse(got.containsKey("wmContent"));
        String prefix = HttpHost.baseUrl() + "/attachment/download.do?path=" + URLEncoder.encode(path, "UTF-8") + "&kdtoken=";
        // fileUrl is a guest download link of the stored path and ends with isFromYozo=1.
        assertTrue(got.get("fileUrl"), got.get("fileUrl").startsWith(prefix) && got.get("fileUrl").endsWith("&isFromYozo=1"));
    }

    @Test
    public void imagesUnsentAndFailuresAnswerErrorEntry() {
        Map<String, Object> r = YozoDocumentHandle.createYozoPreViewResult("photo.JPG", path);
        // Images get no link: the map holds only status error and support false, and TreeMap sorts
        // the keys so the string is stable.
        assertEquals("{status=error, support=false}", new TreeMap<>(r).toString());
        // A path with no stored file gives an error entry whose errorInfo starts with "cannot get
        // the file: ".
        r = YozoDocumentHandle.createYozoPreViewResult("gone.docx", "/t1/a1/yozo/gone.docx");
        assertEquals("error", r.get("status"));
        assertTrue(r.toString(), String.valueOf(((Map<?, ?>) r.get("result")).get("errorInfo")).startsWith("cannot get the file: "));
    }

    @Test
    public void watermarkCustomParamsAndConvertType() {
        Map<String, Object> wm = new HashMap<>();
        wm.put("wmContent", "机密");
        wm.put("wmSize", 20);
        wm.put("wmColor", "#cccccc");
        wm.put("wmTransparency", 50);
        // density maps to wmMargin: "0" gives 360,100, "2" gives 120,30 and "1" gives 220,60; pdf
        // files use convertType 20.
        for (String[] m : new String[][] { { "0", "360,100" }, { "2", "120,30" }, { "1", "220,60" } }) {
            wm.put("density", m[0]);
            Map<String, String> got = preview("a.pdf", wm);
            assertEquals("20", got.get("convertType"));
            assertEquals("机密|20|#cccccc|50|" + m[1], got.get("wmContent") + "|" + got.get("wmSize") + "|" + got.get("wmColor")
                    + "|" + got.get("wmTransparency") + "|" + got.get("wmMargin"));
        }
        // density given as the Integer 1 instead of the String "1" sends no wmMargin.
        wm.put("density", 1);
        assertFalse(preview("a.pdf", wm).containsKey("wmMargin"));
        // Pairs are split on ; and =; "c=3=4", which has two =, is dropped, so c is null.
        SystemParamServiceHelper.setCustomParameter("YOZO_PREVIEW_CUSTOM_PARAMS", "a=1;b=2;c=3=4");
        // With high-definition preview off, docx gets convertType 1, while pdf stays at 20.
        SystemParamServiceHelper.setCustomParameter("YOZO_HIGH_DEFINITION_PREVIEW_OFFICE", "false");
        Map<String, String> got = preview("a.docx", new HashMap<>());
        assertEquals("1|2|null|1", got.get("a") + "|" + got.get("b") + "|" + got.get("c") + "|" + got.get("convertType"));
        assertEquals("20", preview("a.pdf", new HashMap<>()).get("convertType"));
    }

    @Test
    public void editUrlsCarryCallbackAndSaveMessagesPage() throws Exception {
        String download = HttpHost.baseUrl() + "/attachment/download.do?path=" + URLEncoder.encode(path, "UTF-8");
        // Defaults: fileName is the stored name, userRight is 0 and userName is admin; callbackUrl
        // is the v1 save path with isYozo=1, the fileId, p=page-1 and a guest token.
        String edit = YozoDocumentHandle.getEditUrlForYozo(download, "page-1");
        String editBase = ParamUtil.getYozoEditServerAddress() + "/edit/";
        assertTrue(edit, edit.startsWith(editBase));
        Map<String, String> got = sent(edit);
        String fileId = got.get("fileId");
        assertEquals("合同.docx|0|admin", got.get("fileName") + "|" + got.get("userRight") + "|" + got.get("userName"));
        String callback = got.get("callbackUrl");
        assertTrue(callback, callback.startsWith(HttpHost.baseUrl() + "/attachment/v1/3rd/file/save?isYozo=1&fileId=" + fileId + "&p=page-1&kdtoken="));
        assertTrue(got.get("filePath"), got.get("filePath").endsWith("&isFromYozo=1"));
        // With false and "guest", userRight becomes 1 and userName becomes "guest".
        got = sent(YozoDocumentHandle.getEditUrlForYozo(download, "page-1", false, "guest"));
        assertEquals("1|guest", got.get("userRight") + "|" + got.get("userName"));

        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("new.docx",
                new ByteArrayInputStream(new byte[1]), 60);
        got = sent(YozoDocumentHandle.getNewEditUrlForYozo(temp, "page-2", "new.docx", 1));
        // For a new file, fileId is 32 lowercase hex characters and filePath is the temp URL
        // followed by a kdtoken.
        assertTrue(got.get("fileId").matches("[0-9a-f]{32}"));
        assertTrue(got.get("filePath"), got.get("filePath").startsWith(temp + "&kdtoken="));
        // An empty file name gives an empty string instead of a link.
        assertEquals("", YozoDocumentHandle.getNewEditUrlForYozo(temp, "page-2", "", 1));

        // Counted first, so the message this save sends can be found by its index.
        int sentBefore = MsgSendFactory.OUTBOX.size();
        // Posting to callbackUrl answers "200 ok" and messages page-1 with the fileId and the url
        // of a temp file holding the edited content.
        assertEquals("200 ok", Callbacks.upload(callback, "b.docx", "edited"));
        String msg = MsgSendFactory.OUTBOX.get(sentBefore);
        assertTrue(msg, msg.startsWith("page-1: ") && msg.contains("\"fileKey\":\"" + fileId + "\""));
        // Cuts the value between "url":" and the next quote; 7 is the length of "url":".
        String url = msg.substring(msg.indexOf("\"url\":\"") + 7, msg.indexOf('"', msg.indexOf("\"url\":\"") + 7));
        assertEquals("edited", IOUtils.toString(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url), "UTF-8"));
    }
}
