/*
 * Tests WPS v3: getPreviewResult and getWpsV3FileId issue file ids, and the /v3/3rd/files/{id}
 * callbacks answer JSON whose code is 0 on success and -1 for an unknown entry. The X-User-Query
 * header carrying p=page5 marks a request as an edit for that page; without it the id is looked up
 * as a preview entry. The tests cover preview permissions and download, edit permissions, a direct
 * upload, the three-step upload, watermarks and unsupported types.
 */
package kd.bos.svc.attachment.wps.v3;

import static org.junit.Assert.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HttpHost;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.svc.attachment.Callbacks;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;

/** J23: WPS v3 file ids and the /v3/3rd/files callbacks through WpsV3Filter. */
public class WpsV3HandleTest extends Callbacks {
    /**
     * Passed as the header varargs; page5 also prefixes the messages that edits send.
     */
    private static final String[] EDIT = { "X-User-Query", "p=page5" };

    private static JSONObject call(String fileId, String rest, String... headers) throws Exception {
        // Each call must answer HTTP 200; failures show up as code values in the JSON body.
        return Callbacks.json(Callbacks.get("/v3/3rd/files/" + fileId + rest, headers));
    }

    @Test
    public void previewCallbacksAnswerCachedFile() throws Exception {
        Map<String, Object> r = WpsV3Handle.getPreviewResult(Callbacks.path);
        assertEquals("success", r.get("status"));
        String id = (String) r.get("fileId");

        JSONObject info = call(id, "");
        assertEquals(0, info.getIntValue("code"));
        assertEquals("a.docx", info.getJSONObject("data").getString("name"));
        assertEquals(id, info.getJSONObject("data").getString("id"));
        JSONObject permission = call(id, "/permission").getJSONObject("data");
        // A preview allows reading only: update and comment are 0.
        assertEquals(1, permission.getIntValue("read"));
        assertEquals(0, permission.getIntValue("update"));
        assertEquals(0, permission.getIntValue("comment"));
        assertEquals("200 docx bytes", Callbacks.get(call(id, "/download").getJSONObject("data").getString("url")));
        // users looks up bos_user by id; 1001 is the admin row saved by the fixture.
        assertEquals("admin", call(id, "/users?user_ids=1001").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(-1, call("unknown", "").getIntValue("code"));
    }

    @Test
    public void editPermissionUploadAndUploadSteps() throws Exception {
        String id = WpsV3Handle.getWpsV3FileId(HttpHost.baseUrl() + "/attachment/download.do?path="
                + URLEncoder.encode(Callbacks.path, "UTF-8"), false);
        JSONObject permission = call(id, "/permission", EDIT).getJSONObject("data");
        assertEquals(1, permission.getIntValue("update"));
        assertEquals(1, permission.getIntValue("comment"));
        // the page id in X-User-Query marks an edit: without it the preview entry is looked for
        assertEquals(-1, call(id, "/permission").getIntValue("code"));

        // The upload stores the file and sends one message to page5; its first p entry holds the
        // fileKey and the url of the stored copy.
        assertEquals(0, Callbacks.json(Callbacks.upload("/v3/3rd/files/" + id + "/upload", "a.docx", "v3 edit", EDIT)).getIntValue("code"));
        // Strips the "page5: " prefix; the rest of the message is a JSON array.
        JSONObject sent = JSONObject.parseArray(MsgSendFactory.OUTBOX.get(0).substring("page5: ".length())).getJSONObject(0)
                .getJSONArray("p").getJSONObject(0);
        assertEquals(id, sent.getString("fileKey"));
        assertEquals("200 v3 edit", Callbacks.get(sent.getString("url")));
        // The stored copy gets its own id, and its info shows the 7-byte content "v3 edit".
        JSONObject again = call(WpsV3Handle.getWpsV3FileId(sent.getString("url"), false), "", EDIT).getJSONObject("data");
        assertEquals("a.docx 7", again.getString("name") + " " + again.getString("size"));

        // The prepare step names sha1 as the digest type.
        assertEquals("sha1", call(id, "/upload/prepare", EDIT).getJSONObject("data").getJSONArray("digest_types").getString(0));
        JSONObject address = Callbacks.json(Callbacks.post("/v3/3rd/files/" + id + "/upload/address", "{}", EDIT)).getJSONObject("data");
        assertEquals("POST", address.getString("method"));
        // The address is uploadFile.do with a guest token, for the server to post the file to.
        assertTrue(address.getString("url"), address.getString("url").startsWith(HttpHost.baseUrl() + "/attachment/uploadFile.do?kdtoken="));
        String complete = "/v3/3rd/files/" + id + "/upload/complete";
        // The body field is the Base64 of the storage answer, which carries the stored url.
        String body = Base64.getEncoder().encodeToString("{\"url\":\"http://store/x.docx\"}".getBytes(StandardCharsets.UTF_8));
        // a failed storage upload or a body without its response is no success
        assertEquals("500 ", Callbacks.post(complete, "{\"response\":{\"status_code\":500,\"body\":\"" + body + "\"}}", EDIT));
        assertEquals("500 ", Callbacks.post(complete, "{}", EDIT));
        // With status_code 200, complete succeeds and sends a second message carrying that url.
        assertEquals(0, Callbacks.json(Callbacks.post(complete, "{\"response\":{\"status_code\":200,\"body\":\"" + body + "\"}}", EDIT)).getIntValue("code"));
        assertEquals(2, MsgSendFactory.OUTBOX.size());
        assertTrue(MsgSendFactory.OUTBOX.get(1), MsgSendFactory.OUTBOX.get(1).contains("\"url\":\"http://store/x.docx\""));
    }

    @Test
    public void watermarkAndUnsupportedType() throws Exception {
        Watermark w = new Watermark();
        w.setValue("机密");
        // A watermark given at preview is returned by the watermark callback; a preview made
        // without one answers null data.
        String id = (String) WpsV3Handle.getPreviewResult(Callbacks.path, w).get("fileId");
        assertEquals("机密", call(id, "/watermark").getJSONObject("data").getString("value"));
        assertNull(call((String) WpsV3Handle.getPreviewResult(Callbacks.path).get("fileId"), "/watermark").get("data"));

        Callbacks.row("bos_bill_file_mapping", "path", "/m/x.zip", "syncStatus", "1", "fieldtype", "1", "attPkId", 78L, "filename", "x.zip");
        Callbacks.row("bos_attachment", "id", 78L, "fattachmentsize", 5L);
        Map<String, Object> zip = WpsV3Handle.getPreviewResult("/m/x.zip");
        // An unsupported type gets fileId "NOTSUPPORT" and support false.
        assertEquals("NOTSUPPORT", zip.get("fileId"));
        assertEquals(false, zip.get("support"));
    }
}
