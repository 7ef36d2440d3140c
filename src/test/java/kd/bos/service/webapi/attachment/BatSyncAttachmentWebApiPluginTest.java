/*
 * Posts JSON to the batch attachment sync API through the host and checks the answer and the rows
 * written to bos_attachment. User 1001 is granted on the form once for the class, and that user is
 * recorded as creator. Refusals for an empty body, a missing form number, an unknown form, missing
 * data and a user without permission each answer their own message and write nothing for that
 * bill.
 */
package kd.bos.service.webapi.attachment;

import static org.junit.Assert.*;

import java.util.TreeSet;

import org.junit.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.Callbacks;

/** J28: the batch attachment sync web API over HTTP through the host. */
public class BatSyncAttachmentWebApiPluginTest extends Callbacks {

    private static final String FORM = "bos_attachment_demo";
    private static final String API = "/kapi/v2/bos/attachment/batSyncAttachment";

    @BeforeClass
    public static void grantUpload() {
        PermissionServiceHelper.grant(1001L, FORM, "2NJ5SR4NUEJ=");
    }

    private static JSONObject send(String url, String body) throws Exception {
        return json(post(url, body));
    }

    /**
     * Each row becomes "billtype/billid/name/creator". The TreeSet sorts these strings, so the
     * comparison does not depend on storage order.
     */
    private static TreeSet<String> rows() {
        TreeSet<String> rows = new TreeSet<>();
        for (DynamicObject r : BusinessDataServiceHelper.table("bos_attachment").values()) {
            rows.add(r.get("fbilltype") + "/" + r.get("finterid") + "/" + r.get("fattachmentname") + "/" + r.get("fcreatemen"));
        }
        return rows;
    }

    @Test
    public void bindsAttachmentsToBills() throws Exception {
        JSONObject r = send(API, "{\"formNumber\":\"" + FORM + "\",\"data\":["
                + "{\"billPkId\":11,\"attachments\":[{\"name\":\"a.txt\",\"url\":\"/t1/a1/a.txt\",\"size\":3}]},"
                + "{\"billPkId\":12,\"attachments\":[{\"name\":\"b.pdf\",\"url\":\"/t1/a1/b.pdf\",\"size\":5}]}]}");
        assertTrue(r.toString(), r.getBooleanValue("success"));
        assertEquals("请求成功", r.get("data"));
        assertEquals("[" + FORM + "/11/a.txt/1001, " + FORM + "/12/b.pdf/1001]", rows().toString());
    }

    @Test
    public void refusalsAnswerTheirTexts() throws Exception {
        // Each case pairs a request body with the message it must answer.
        String[][] cases = {
            { "", "获取不到参数" },
            { "{\"data\":[]}", "缺少formNumber参数" },
            { "{\"formNumber\":\"no_such_form\"}", "formNumber参数有误：no_such_form。" },
            { "{\"formNumber\":\"" + FORM + "\"}", "missing data: [{billPkId, attachments: [{name, url, size}]}]" } };
        for (String[] c : cases) {
            JSONObject r = send(API, c[0]);
            assertFalse(c[0], r.getBooleanValue("success"));
            assertEquals(c[1], r.getString("message"));
        }
        // another user, without the upload permission item on the form's entity
        RequestContext other = RequestContext.getOrCreate().copy();
        other.setUserId("2002");
        RequestContext.set(other);
        JSONObject r = send(EncreptSessionUtils.encryptSession(API), "{\"formNumber\":\"" + FORM + "\",\"data\":[{\"billPkId\":13,\"attachments\":[{\"name\":\"c.txt\",\"url\":\"/c\"}]}]}");
        assertEquals("无“" + FORM + "”的“上传”权限，请联系管理员。", r.getString("message"));
        assertTrue(rows().toString(), rows().stream().noneMatch(s -> s.contains("/13/")));
    }
}
