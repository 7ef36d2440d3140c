/*
 * Checks WPS public preview links and the file/info callback they lead to. preview builds a result
 * for a path with a fixed app id and secret, query splits a link into its parameters, and sign
 * recomputes the expected signature. fileInfo calls the callback with a guest token. Links are
 * checked for the stored a.docx and for bill-file mapping rows, along with the setting for extra
 * link parameters and the unsupported and unsynced cases.
 */
package kd.bos.svc.attachment.preview;

import static org.junit.Assert.*;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.apache.commons.codec.digest.*;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.svc.attachment.Callbacks;

/** J21: the WPS public preview URL and its file-info callback through ThirdPreviewAndEditCommonFilter. */
public class WpsPreviewHandleTest extends Callbacks {

    private static Map<String, Object> preview(String path) throws Exception {
        // The app id and secret are given directly, so sign can recompute the signature with sec1.
        Map<String, Object> settings = new HashMap<>();
        settings.put("wps.appid", "app1");
        settings.put("wps.appsecret", "sec1");
        return WpsPreviewHandle.createWpsPreViewResult(path, settings);
    }

    private static Map<String, String> query(Object url) {
        Map<String, String> q = new HashMap<>();
        // When a name repeats, the later value overwrites the earlier one.
        for (NameValuePair p : URLEncodedUtils.parse(URI.create((String) url), StandardCharsets.UTF_8)) {
            q.put(p.getName(), p.getValue());
        }
        return q;
    }

    /** The WPS rule: sorted _w_ pairs, then _w_secretkey, HMAC-SHA1 under the secret, Base64. */
    private static String sign(String pairs) {
        // Pairs are joined with no separator; for _w_id 7 the signed text is
        // "_w_appid=app1_w_id=7_w_secretkey=sec1".
        return java.util.Base64.getEncoder().encodeToString(
                new HmacUtils(HmacAlgorithms.HMAC_SHA_1, "sec1").hmac(pairs + "_w_secretkey=sec1"));
    }

    private static JSONObject fileInfo(String wId) throws Exception {
        return Callbacks.json(Callbacks.get("/attachment/v1/3rd/file/info?_w_id=" + wId + "&isPreview=1&" + Callbacks.guest()));
    }

    @Test
    public void previewUrlIsSignedAndCallbackAnswersCachedFileAndUser() throws Exception {
        Map<String, Object> r = preview(Callbacks.path);
        assertEquals("success", r.get("status"));
        assertEquals(true, r.get("support"));
        String url = (String) r.get("url");
        // The link carries isPreview=1 and a guest kdtoken, which the callback below needs.
        assertTrue(url, url.startsWith("https://wwo.wps.cn/office/w/") && url.contains("&isPreview=1&kdtoken="));
        String wId = query(url).get("_w_id");
        // Only the _w_ pairs are signed; isPreview and kdtoken are not part of the signed text.
        assertEquals(sign("_w_appid=app1_w_id=" + wId), query(url).get("_w_signature"));

        JSONObject info = fileInfo(wId);
        JSONObject file = info.getJSONObject("file");
        assertEquals("a.docx", file.getString("name"));
        assertEquals(Callbacks.DOC.length, file.getIntValue("size"));
        // A preview gives read permission, and the user is the signed-in user 1001.
        assertEquals("read", info.getJSONObject("user").getString("permission"));
        assertEquals("1001", info.getJSONObject("user").getString("id"));
        assertEquals("200 docx bytes", Callbacks.get(file.getString("download_url")));
        // a document server calling without a guest session gets nothing
        assertEquals("200 ", Callbacks.get("/attachment/v1/3rd/file/info?_w_id=" + wId + "&isPreview=1"));
    }

    @Test
    public void mappingRowTypesCustomParamsAndMissingFile() throws Exception {
        // a mapping whose sync has not succeeded does not count
        Callbacks.row("bos_bill_file_mapping", "path", "/m/none.docx", "syncStatus", "0", "fieldtype", "1", "attPkId", 76L, "filename", "旧.docx");
        Callbacks.row("bos_attachment", "id", 76L, "fattachmentsize", 9L);
        // Synced mapping: its attPkId 77 becomes the file id in the link, and the callback answers
        // the mapping's filename and the attachment row's fattachmentsize.
        Callbacks.row("bos_bill_file_mapping", "path", "/m/r.docx", "syncStatus", "1", "fieldtype", "1", "attPkId", 77L, "filename", "报告.docx");
        Callbacks.row("bos_attachment", "id", 77L, "fattachmentsize", 1234L);
        Callbacks.row("bos_bill_file_mapping", "path", "/m/x.zip", "syncStatus", "1", "fieldtype", "1", "attPkId", 78L, "filename", "x.zip");
        Callbacks.row("bos_attachment", "id", 78L, "fattachmentsize", 5L);
        // Appended to the link; its _w_ pair (_w_tid) joins the signed text, while lang does not.
        Callbacks.configure("wpspubcallbackparam", "&_w_tid=5&lang=zh");

        String url = (String) preview("/m/r.docx").get("url");
        assertTrue(url, url.startsWith("https://wwo.wps.cn/office/w/77?") && url.contains("&_w_tid=5&lang=zh&kdtoken="));
        Map<String, String> q = query(url);
        // Pairs in sorted order: _w_appid, _w_id, _w_tid, then the secret key.
        assertEquals(sign("_w_appid=app1_w_id=" + q.get("_w_id") + "_w_tid=5"), q.get("_w_signature"));
        JSONObject file = fileInfo(q.get("_w_id")).getJSONObject("file");
        assertEquals("报告.docx", file.getString("name"));
        assertEquals(1234, file.getIntValue("size"));

        // A zip file gives status error and support false instead of throwing.
        Map<String, Object> zip = preview("/m/x.zip");
        assertEquals("error", zip.get("status"));
        assertEquals(false, zip.get("support"));
        try {
            // The mapping with syncStatus 0 (attPkId 76) makes preview throw.
            preview("/m/none.docx");
            fail();
        } catch (KDException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("can not get wpsPreviewUrl param"));
        }
    }
}
