package kd.bos.service.webapi.attachment;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.junit.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HttpHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.EncreptSessionUtils;

/** J28: the batch attachment sync web API over HTTP through the host. */
public class BatSyncAttachmentWebApiPluginTest {

    private static final String FORM = "bos_attachment_demo";
    private static String api;

    @BeforeClass
    public static void startHost() {
        HttpHost.start(0);
        api = HttpHost.baseUrl() + "/kapi/v2/bos/attachment/batSyncAttachment";
        PermissionServiceHelper.grant(1001L, FORM, "2NJ5SR4NUEJ=");
    }

    @AfterClass
    public static void stopHost() {
        HttpHost.stop();
    }

    private static JSONObject post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    private static TreeSet<String> rows() {
        TreeSet<String> rows = new TreeSet<>();
        for (DynamicObject r : BusinessDataServiceHelper.table("bos_attachment").values()) {
            rows.add(r.get("fbilltype") + "/" + r.get("finterid") + "/" + r.get("fattachmentname") + "/" + r.get("fcreatemen"));
        }
        return rows;
    }

    @Test
    public void bindsAttachmentsToBills() throws Exception {
        JSONObject r = post(api, "{\"formNumber\":\"" + FORM + "\",\"data\":["
                + "{\"billPkId\":11,\"attachments\":[{\"name\":\"a.txt\",\"url\":\"/t1/a1/a.txt\",\"size\":3}]},"
                + "{\"billPkId\":12,\"attachments\":[{\"name\":\"b.pdf\",\"url\":\"/t1/a1/b.pdf\",\"size\":5}]}]}");
        assertTrue(r.toString(), r.getBooleanValue("success"));
        assertEquals("请求成功", r.get("data"));
        assertEquals("[" + FORM + "/11/a.txt/1001, " + FORM + "/12/b.pdf/1001]", rows().toString());
    }

    @Test
    public void refusalsAnswerTheirTexts() throws Exception {
        String[][] cases = {
            { "", "获取不到参数" },
            { "{\"data\":[]}", "缺少formNumber参数" },
            { "{\"formNumber\":\"no_such_form\"}", "formNumber参数有误：no_such_form。" },
            { "{\"formNumber\":\"" + FORM + "\"}", "missing data: [{billPkId, attachments: [{name, url, size}]}]" } };
        for (String[] c : cases) {
            JSONObject r = post(api, c[0]);
            assertFalse(c[0], r.getBooleanValue("success"));
            assertEquals(c[1], r.getString("message"));
        }
        // another user, without the upload permission item on the form's entity
        RequestContext other = RequestContext.getOrCreate().copy();
        other.setUserId("2002");
        RequestContext.set(other);
        String url = EncreptSessionUtils.encryptSession(api);
        JSONObject r = post(url, "{\"formNumber\":\"" + FORM + "\",\"data\":[{\"billPkId\":13,\"attachments\":[{\"name\":\"c.txt\",\"url\":\"/c\"}]}]}");
        assertEquals("无“" + FORM + "”的“上传”权限，请联系管理员。", r.getString("message"));
        assertTrue(rows().toString(), rows().stream().noneMatch(s -> s.contains("/13/")));
    }
}
