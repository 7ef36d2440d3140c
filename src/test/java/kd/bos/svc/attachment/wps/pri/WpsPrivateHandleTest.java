/*
 * Covers WPS private deployment: preview and edit links that point at the server address from
 * ParamUtil.getWpsPrivateParam, and the isPrivate=1 callbacks on /attachment/v1/3rd. fileInfo
 * sends the file id and token in request headers, and fileId cuts the id out of a link. The tests
 * check token checking, a mismatched secret, link address replacement, links for new files, and
 * how repeated saves raise the version, message the page and record version rows.
 */
package kd.bos.svc.attachment.wps.pri;

import static org.junit.Assert.*;

import java.net.URLEncoder;
import java.util.Map;

import org.junit.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.host.HttpHost;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.attachment.Callbacks;

/** J22: WPS private preview and edit against the WPS server stand-in, and the isPrivate=1 callbacks. */
public class WpsPrivateHandleTest extends Callbacks {
    /**
     * Server base URL, read once per class; links start with it unless wpspriurlreplace is set.
     */
    private static String server;

    @BeforeClass
    public static void server() throws Exception {
        server = ParamUtil.getWpsPrivateParam(true).get("wpsPrivateServerUrl");
    }

    private static String fileInfo(String fileId, String isPreview, String token) throws Exception {
        // The headers carry the file id and the token; isPreview 1 or 0 selects the read or the
        // write answer.
        return Callbacks.get("/attachment/v1/3rd/file/info?isPrivate=1&isPreview=" + isPreview + "&" + Callbacks.guest(),
                "X-Weboffice-File-Id", fileId, "X-Wps-Weboffice-Token", token);
    }

    private static String fileId(String url) {
        // +10 skips "/office/" (8 characters) plus the one-letter type and its slash, so
        // "/office/w/abc?x" gives "abc".
        return url.substring(url.indexOf("/office/") + 10, url.indexOf('?'));
    }

    @Test
    public void previewAnswersServerLinkAndTokenOpensFileInfo() throws Exception {
        Map<String, Object> r = WpsPrivateHandle.createWpsPreViewResult(Callbacks.path);
        assertEquals("success", r.get("status"));
        String url = (String) r.get("url");
        assertTrue(url, url.startsWith(server + "/weboffice/office/w/")
                && url.contains("?type=w&preview_mode=high_definition&isPrivate=1&isPreview=1&_w_tokentype=1&kdtoken="));
        // The token returned next to the link is the one that the callback checks.
        String token = (String) r.get("token");

        JSONObject info = Callbacks.json(fileInfo(fileId(url), "1", token));
        assertEquals("a.docx", info.getJSONObject("file").getString("name"));
        assertTrue(info.getJSONObject("file").getBooleanValue("readonly"));
        assertEquals("read", info.getJSONObject("user").getString("permission"));
        assertEquals("200 docx bytes", Callbacks.get(info.getJSONObject("file").getString("download_url")));
        // An altered token still gives HTTP 200, with code 40003 in the JSON body.
        assertEquals(40003, Callbacks.json(fileInfo(fileId(url), "1", token + "x")).getIntValue("code"));
    }

    @Test
    public void wrongSignatureUnsupportedTypeAndUrlReplacement() throws Exception {
        // With appsecret1 set to a secret that differs from the server's, preview gives an empty
        // url instead of throwing.
        Callbacks.configure("appsecret1", "$$" + AttachmentUrlUtil.encryptPath("not-the-server-secret"));
        assertEquals("", WpsPrivateHandle.createWpsPreViewResult(Callbacks.path).get("url"));

        // Restores the configuration, so the wrong secret does not affect the steps below.
        Callbacks.reset();
        // wpspriurlreplace replaces the server base in links; the two button group settings are
        // set along with it.
        Callbacks.configure("previewbuttongroup", "2", "previewparsingbuttongroup", "2", "wpspriurlreplace", "https://wps.example.com/");
        String url = (String) WpsPrivateHandle.createWpsPreViewResult(Callbacks.path).get("url");
        assertTrue(url, url.startsWith("https://wps.example.com/weboffice/office/w/"));

        Callbacks.row("bos_bill_file_mapping", "path", "/m/x.zip", "syncStatus", "1", "fieldtype", "1", "attPkId", 78L, "filename", "x.zip");
        Callbacks.row("bos_attachment", "id", 78L, "fattachmentsize", 5L);
        Map<String, Object> zip = WpsPrivateHandle.createWpsPreViewResult("/m/x.zip");
        // An unsupported type gives support false, and no token is issued.
        assertEquals(false, zip.get("support"));
        assertNull(zip.get("token"));
    }

    @Test
    public void editAndNewFileLinksEndWithPage() throws Exception {
        // Built from a full download.do URL of the stored file; the page id comes last, as p.
        String edit = WpsPrivateHandle.getEditUrlForWpsPrivate(
                HttpHost.baseUrl() + "/attachment/download.do?path=" + URLEncoder.encode(Callbacks.path, "UTF-8"), "page1");
        assertTrue(edit, edit.startsWith(server + "/weboffice/office/w/") && edit.contains("&isPreview=0&")
                && edit.contains("&isTempFile=0&") && edit.endsWith("&p=page1"));
        // A fresh token from getWpsJwtToken(false) gives write permission and version 1 for a file
        // that has not been edited.
        JSONObject info = Callbacks.json(fileInfo(fileId(edit), "0", AttachmentCommonUtils.getWpsJwtToken(false)));
        assertEquals("write", info.getJSONObject("user").getString("permission"));
        assertEquals("1", info.getJSONObject("file").getString("version"));

        // A temp-file URL with an .xlsx name gives a spreadsheet link (type s) marked
        // isTempFile=1.
        String created = WpsPrivateHandle.getNewFileEditUrl(HttpHost.baseUrl() + "/tempfile/download.do?configKey=tempfile&id=x",
                "page2", "新建.xlsx", 0);
        assertTrue(created, created.startsWith(server + "/weboffice/office/s/") && created.contains("&isTempFile=1&")
                && created.endsWith("&p=page2"));
    }

    @Test
    public void savesStoreTempFileMessagePageAndRaiseVersion() throws Exception {
        JSONObject file = null;
        // Two saves of id f1 give versions 2 and 3, and each download returns the content of that
        // save.
        for (int v = 2; v <= 3; v++) {
            file = Callbacks.json(Callbacks.upload("/attachment/v1/3rd/file/save?isPrivate=1&p=page3&" + Callbacks.guest(),
                    "a.docx", "edited " + v, "X-Weboffice-File-Id", "f1")).getJSONObject("file");
            assertEquals(v, file.getIntValue("version"));
            assertEquals("f1", file.getString("id"));
            assertEquals("200 edited " + v, Callbacks.get(file.getString("download_url")));
        }
        // the saved temp file opens for editing again
        String edit = WpsPrivateHandle.getEditUrlForWpsPrivate(file.getString("download_url"), "page3");
        // Size 8 is the length of "edited 3", the content of the last save.
        file = Callbacks.json(fileInfo(fileId(edit), "0", AttachmentCommonUtils.getWpsJwtToken(false))).getJSONObject("file");
        assertEquals("a.docx 8", file.getString("name") + " " + file.getString("size"));
        // One message for each save.
        assertEquals(2, MsgSendFactory.OUTBOX.size());
        assertTrue(MsgSendFactory.OUTBOX.get(1), MsgSendFactory.OUTBOX.get(1).startsWith("page3: [{\"p\":[{\"fileKey\":\"f1\""));
        DynamicObject row = BusinessDataServiceHelper.table("bos_attachment_version").values().iterator().next();
        assertEquals("f1", row.getString("attachid"));
        assertEquals(3, row.getInt("version"));
        // Private saves have edit type "22"; f1 has a single version row holding the latest
        // version, 3.
        assertEquals("22", row.getString("edittype"));

        // isTempFile=1 saves of t1 still count versions 2 and 3 but add no version row, so the
        // table keeps one row.
        for (int v = 2; v <= 3; v++) {
            assertEquals(v, Callbacks.json(Callbacks.upload("/attachment/v1/3rd/file/save?isPrivate=1&isTempFile=1&" + Callbacks.guest(),
                    "n.xlsx", "new", "X-Weboffice-File-Id", "t1")).getJSONObject("file").getIntValue("version"));
        }
        assertEquals(1, BusinessDataServiceHelper.table("bos_attachment_version").size());
    }
}
