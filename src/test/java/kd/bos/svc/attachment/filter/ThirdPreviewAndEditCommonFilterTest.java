/*
 * Exercises the /attachment/v1/3rd callback routes over HTTP. A save upload with a guest token
 * becomes a new attachment version and a page message. The ten named paths answer an empty 200
 * when no guest token is sent, and several of them answer again when one is sent. Any other path
 * goes to the class named by the SERVICE custom parameter; clearService empties that parameter
 * before each test. Configured writes what saveEditFile receives into a static list, so the test
 * can read what the filter passed on.
 */
package kd.bos.svc.attachment.filter;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.*;

import javax.servlet.http.*;

import org.junit.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.*;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.attachment.Callbacks;
import kd.bos.svc.attachment.service.*;
import kd.bos.svc.attachment.service.args.SaveEditFileArgs;
import kd.bos.svc.attachment.wps.action.WpsAttachAction;

/** J24: the /attachment/v1/3rd callbacks through ThirdPreviewAndEditCommonFilter. */
public class ThirdPreviewAndEditCommonFilterTest extends Callbacks {
    /**
     * Custom parameter that names the service class; null means that none is configured.
     */
    private static final String SERVICE = "THIRD_PREVIEW_EDIT_IMPL_CLASSNAME";
    private static final String V1 = "/attachment/v1/3rd/";

    /** A configured service: answers other paths, notes saved edits. */
    public static class Configured implements ThirdPreviewAndEditService {
        /**
         * Static and never cleared; the assertion expects exactly one entry in it.
         */
        static final List<String> SAVED = new ArrayList<>();

        public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Echoes the request URI so the test can see which path reached the service, including
            // the /ierp context path.
            response.getWriter().write("configured " + request.getRequestURI());
        }

        public void saveEditFile(SaveEditFileArgs args) {
            // Joins file name, custom edit info and identify type with spaces; the test expects
            // "c.docx ci page7", so the p parameter arrives as the identify type.
            SAVED.add(args.getFileName() + " " + args.getCustomEditInfo() + " " + args.getIdentifyType());
        }
    }

    @Before
    public void clearService() {
        SystemParamServiceHelper.setCustomParameter(SERVICE, null);
    }

    @Test
    public void saveGoesToWpsEditHandle() throws Exception {
        // p=page6 names the page to message; the x-weboffice-file-id header gives att9, which the
        // version row and the message carry.
        JSONObject file = Callbacks.json(Callbacks.upload(V1 + "file/save?p=page6&" + Callbacks.guest(), "a.docx", "wps",
                "x-weboffice-file-id", "att9")).getJSONObject("file");
        // Version 2 because this is the first save after stored version 1.
        assertEquals(2, file.getIntValue("version"));
        assertEquals("200 wps", Callbacks.get(file.getString("download_url")));
        // The first row of the version table is taken as the row this save wrote.
        DynamicObject row = BusinessDataServiceHelper.table("bos_attachment_version").values().iterator().next();
        assertEquals("att9", row.getString("attachid"));
        // Edit type "21" here, where WpsPrivateHandleTest expects "22" for isPrivate saves.
        assertEquals("21", row.getString("edittype"));
        assertTrue(MsgSendFactory.OUTBOX.get(0).startsWith("page6: [{\"p\":[{\"fileKey\":\"att9\""));
    }

    @Test
    public void theTenPathsAnswerOnlyGuests() throws Exception {
        List<String> logs = Callbacks.logs(WpsAttachAction.class);
        String[] paths = { "file/info", "onnotify", "file/onlyoffice", "file/new", "user/info", "file/history", "file/online",
                "file/rename", "file/save", "file/version" };
        for (String p : paths) {
            // With no kdtoken, every path answers 200 with an empty body, and the two checks below
            // find no message and no log line.
            assertEquals(p, "200 ", Callbacks.post(V1 + p + "?ids=1001", "{\"status\":2,\"key\":\"k\"}"));
        }
        // A real multipart save without a token gets the same empty answer.
        assertEquals("200 ", Callbacks.upload(V1 + "file/save", "a.docx", "x", "x-weboffice-file-id", "att9"));
        assertTrue(MsgSendFactory.OUTBOX.isEmpty());
        assertTrue(logs.toString(), logs.isEmpty());

        String guest = "?" + Callbacks.guest();
        // ids appears twice, once as a non-number; only the first returned user is checked.
        JSONObject user = Callbacks.json(Callbacks.get(V1 + "user/info" + guest + "&ids=1001&ids=x")).getJSONArray("users").getJSONObject(0);
        assertEquals("1001", user.getString("id"));
        assertEquals("admin", user.getString("name"));
        assertEquals("200 ", Callbacks.post(V1 + "file/rename" + guest, "{\"name\":\"b.docx\"}"));
        for (String p : new String[] { "new", "online", "version", "history" }) {
            assertEquals("200 ", Callbacks.post(V1 + "file/" + p + guest, "{}"));
            // With a guest token, each of these four paths writes a log line ending in its own
            // path.
            assertTrue(logs.toString(), logs.stream().anyMatch(m -> m.endsWith(V1 + "file/" + p)));
        }
    }

    @Test
    public void otherPathsReachTheConfiguredOrBuiltInService() throws Exception {
        // With no service configured, an unknown path gives 404.
        assertTrue(Callbacks.get(V1 + "file/other").startsWith("404 "));

        SystemParamServiceHelper.setCustomParameter(SERVICE, Configured.class.getName());
        // "/ierp" is the host's context path as it appears in the request URI.
        assertEquals("200 configured /ierp" + V1 + "file/other", Callbacks.get(V1 + "file/other"));
        // With a service configured, a save reaches its saveEditFile, and customEditInfo is passed
        // along.
        Callbacks.upload(V1 + "file/save?p=page7&customEditInfo=ci&" + Callbacks.guest(), "c.docx", "x", "x-weboffice-file-id", "att8");
        assertEquals("[c.docx ci page7]", Configured.SAVED.toString());

        // A class that cannot be loaded makes the factory throw KDException with
        // bOSNotImplemented, and the HTTP route then answers 500 with an empty body.
        SystemParamServiceHelper.setCustomParameter(SERVICE, "kd.bos.NoSuchService");
        try {
            ThirdPreviewAndEditServiceFactory.getService();
            fail();
        } catch (KDException e) {
            assertSame(BosErrorCode.bOSNotImplemented, e.getErrorCode());
        }
        assertEquals("500 ", Callbacks.get(V1 + "file/other"));
    }
}
