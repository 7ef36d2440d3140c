/*
 * Posts edit callbacks and notify requests to the host and checks the replies, the messages queued
 * in MsgSendFactory.OUTBOX and the service's logs. The document the callback downloads is a file
 * served by the host. A callback passes only with the right f for its key and, when jwtsecret is
 * configured, a bearer token signed with that secret.
 */
package kd.bos.service.attachment;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

import org.junit.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HttpHost;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.svc.attachment.Callbacks;

/** J25: the OnlyOffice edit callback and the WPS notify, through ThirdPreviewAndEditCommonFilter. */
public class PreviewCallBackServiceTest extends Callbacks {
    /**
     * The hosted file's URL, set once for the class. Callbacks whose url leaves this exact scheme
     * and path are refused.
     */
    private static String hosted;

    @BeforeClass
    public static void hosted() throws Exception {
        hosted = HttpHost.putHostedFile("edited.docx", "edited in OnlyOffice".getBytes(StandardCharsets.UTF_8));
    }

    /** The sign OnlyOffice's caller puts in f: the sum of each key byte times its index. */
    private static int sign(String key) {
        // For "ab", this gives 'a'*0 + 'b'*1 = 98, so the first character never counts.
        int sum = 0;
        for (int i = 0; i < key.length(); i++) {
            sum += key.charAt(i) * i;
        }
        return sum;
    }

    /**
     * The JSON body leaves out key when it is null. The headers go through as name and value
     * pairs, for example "Authorization" and "Bearer ...".
     */
    private static String callback(String query, String status, String key, String url, String... headers) throws Exception {
        return Callbacks.post("/attachment/v1/3rd/file/onlyoffice?" + query + "&" + Callbacks.guest(),
                "{\"status\":" + status + (key == null ? "" : ",\"key\":\"" + key + "\"") + ",\"url\":\"" + url + "\"}", headers);
    }

    @Test
    public void savedDocumentIsDownloadedStoredAndAnnounced() throws Exception {
        // Status 2 with a valid f answers error 0 and queues one message for page p. Its text is
        // "page8: " followed by a JSON array whose first p entry holds the key and a url that
        // serves the edited content.
        assertEquals("200 {\"error\":0}", callback("f=" + sign("doc-k1") + "&p=page8", "2", "doc-k1", hosted));
        assertEquals(1, MsgSendFactory.OUTBOX.size());
        JSONObject sent = JSONObject.parseArray(MsgSendFactory.OUTBOX.get(0).substring("page8: ".length())).getJSONObject(0)
                .getJSONArray("p").getJSONObject(0);
        assertEquals("doc-k1", sent.getString("fileKey"));
        assertEquals("200 edited in OnlyOffice", Callbacks.get(sent.getString("url")));
    }

    @Test
    public void aConfiguredJwtSecretNeedsATokenItSigned() throws Exception {
        // Once the secret is set, a valid f alone is refused. The token is an HS256 header and an
        // empty payload, signed with the same secret, all in base64url without padding.
        Callbacks.configure("jwtsecret", "s3");
        String f = "f=" + sign("doc-k1") + "&p=page8";
        assertEquals("200 {\"error\":check sign error}", callback(f, "2", "doc-k1", hosted));
        String body = b64("{\"alg\":\"HS256\"}") + "." + b64("{}");
        String token = body + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "s3").hmac(body));
        assertEquals("200 {\"error\":0}", callback(f, "2", "doc-k1", hosted, "Authorization", "Bearer " + token));
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void refusalsOtherStatusesAndNotify() throws Exception {
        String f = "f=" + sign("doc-k1") + "&p=page8";
        // A wrong f, a missing f and status 6 without a key are each refused before anything is
        // downloaded.
        assertEquals("200 {\"error\":check sign error}", callback("f=1&p=page8", "2", "doc-k1", hosted));
        assertEquals("200 {\"error\":request param error}", callback("p=page8", "2", "doc-k1", hosted));
        assertEquals("200 {\"error\":request param error}", callback(f, "6", null, hosted));
        // Another path on the host and the same URL with https are both refused with "illegal
        // url:]" followed by the URL.
        String foreign = HttpHost.baseUrl() + "/tempfile/download.do?id=x";
        assertEquals("200 illegal url:]" + foreign, callback(f, "2", "doc-k1", foreign));
        String otherScheme = "https" + hosted.substring("http".length());
        assertEquals("200 illegal url:]" + otherScheme, callback(f, "2", "doc-k1", otherScheme));
        // Status 1 answers 0 without fetching the unreachable url and sends nothing. Status 6 with
        // a key sends a message just as status 2 does.
        assertEquals("200 {\"error\":0}", callback(f, "1", "doc-k1", "http://nowhere/x"));
        assertTrue(MsgSendFactory.OUTBOX.isEmpty());
        assertEquals("200 {\"error\":0}", callback(f, "6", "doc-k1", hosted));
        assertEquals(1, MsgSendFactory.OUTBOX.size());

        // The list is taken before the post and checked after it, so it shows later entries. Entry
        // 1 holds the query parameters as JSON with array values.
        List<String> logs = Callbacks.logs(PreviewCallBackService.class);
        assertEquals("200 ", Callbacks.post("/attachment/v1/3rd/onnotify?cmd=x&" + Callbacks.guest(), "{}"));
        assertTrue(logs.toString(), logs.get(1).contains("\"cmd\":[\"x\"]"));
    }
}
