/*
 * Tests the attachment server parameter form: its defaults, the sub-forms behind forbidden types,
 * upload and download limits and manager service, and how saved values reach other code. answer
 * clicks a field, returns data from the newest sub-form and closes it, so the parent's close
 * handling writes the field. Saved forbidden types change what FileChecker refuses, and the
 * default upload size comes from the fileserver.maxUploadSize property. The saved smsauth flag
 * decides which form the QR URL opens. Each test starts with nothing saved.
 */
package kd.bos.form.plugin.param;

import static kd.bos.form.plugin.param.ParamForms.*;
import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.file.security.FileChecker;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

public class AttachmentServerParamPluginTest {
    private static final String P = "bos_attachmentserverparam";

    @Before
    public void setUp() {
        unsave(P);
        RequestContext.set(null);
        RequestContext.getOrCreate();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps a size set in one test out of the tests that follow.
        System.clearProperty("fileserver.maxUploadSize");
    }

    /** Clicks the field, answers the sub-form with data and closes it; answers the sub-form. */
    private static FormView answer(FormView p, String field, Object data) {
        p.click(field);
        FormView c = p.getShownForms().get(p.getShownForms().size() - 1);
        c.returnDataToParent(data);
        c.close();
        return c;
    }

    /**
     * True when the check result is false; the content is always the bytes of "hello", so only the
     * name varies between calls.
     */
    private static boolean forbidden(String name) {
        return !FileChecker.isForbidUpload(new BufferedInputStream(new ByteArrayInputStream("hello".getBytes())), null,
                name, false).isCheckReuslt();
    }

    /** J20: forbidden types chosen in the sub-form and saved are what the upload check refuses. */
    @Test
    public void savedForbiddenTypesRefuseUploads() {
        FormView p = open(P, null);
        // Defaults with nothing saved: a size limit of 100 and an upload limit of 600 per minute.
        assertEquals(100, p.getModel().getValue("maxuploadsize"));
        assertEquals("600次/分钟", p.getModel().getValue("uploadlimit"));
        // Before saving, .exe passes; the chosen types take effect only after saveParameters.
        assertFalse(forbidden("a.exe"));
        String types = "{\"forbidfiletype\":\"exe,bat\"}";
        answer(p, "forbidfiletype", types);
        assertEquals(types, p.getModel().getValue("forbidfiletype"));
        assertTrue(p.saveParameters());
        assertTrue(forbidden("a.exe"));
        assertTrue(forbidden("b.bat"));
        assertFalse(forbidden("a.txt"));
        // On reopening, the saved types are passed to bos_forbidfiletype as the forbidfiletype
        // param, reduced from the JSON to its value.
        FormView c = answer(open(P, null), "forbidfiletype", null);
        assertEquals("bos_forbidfiletype", c.getFormShowParameter().getFormId());
        assertEquals("exe,bat", c.getFormShowParameter().getCustomParam("forbidfiletype"));
    }

    @Test
    public void maxUploadSizeDefaultsFromTheFileService() {
        // A property of 0 gives 50; otherwise the byte value is shown in MB, e.g. 20 * 1048576
        // gives 20.
        System.setProperty("fileserver.maxUploadSize", "0");
        assertEquals(50, open(P, null).getModel().getValue("maxuploadsize"));
        System.setProperty("fileserver.maxUploadSize", String.valueOf(20 * 1048576));
        FormView p = open(P, null);
        assertEquals(20, p.getModel().getValue("maxuploadsize"));
        p.getModel().setValue("maxuploadsize", 7);
        assertTrue(p.saveParameters());
        // A saved value wins over the property when the form is reopened.
        assertEquals(7, open(P, null).getModel().getValue("maxuploadsize"));
    }

    @Test
    public void limitsComeBackFromTheirForms() {
        FormView p = open(P, null);
        // The default download limit is 600 per minute with the other periods blank.
        assertEquals(map("secondlimit", "", "minutelimit", "600", "hourlimit", "", "daylimit", ""),
                JSON.parseObject((String) p.getModel().getValue("downloadlimitcontent")));
        assertEquals("600次/分钟", p.getModel().getValue("downloadlimit"));
        // The sub-form opens with the current limits; an answer of minute 10, hour 100 and second
        // 0 shows only the non-zero ones, minute before hour.
        FormView c = answer(p, "uploadlimit", map("minutelimit", "10", "hourlimit", "100", "secondlimit", "0"));
        assertEquals("bos_attach_uploadlimit", c.getFormShowParameter().getFormId());
        assertEquals("600", c.getFormShowParameter().getCustomParam("minutelimit"));
        assertEquals("10次/分钟，100次/小时", p.getModel().getValue("uploadlimit"));
        // An answer holding only daylimit replaces the whole limit.
        c = answer(p, "downloadlimit", map("daylimit", "2"));
        assertEquals("bos_attach_downloadlimit", c.getFormShowParameter().getFormId());
        assertEquals("2次/天", p.getModel().getValue("downloadlimit"));
        // clearing the text clears the limit; an empty answer leaves both blank
        p.getModel().setValue("downloadlimit", "");
        assertNull(p.getModel().getValue("downloadlimitcontent"));
        p.click("downloadlimit");
        assertTrue(p.getShownForms().get(p.getShownForms().size() - 1).getFormShowParameter().getCustomParams().isEmpty());
        answer(p, "uploadlimit", map());
        assertTrue(StringUtils.isBlank(p.getModel().getValue("uploadlimitcontent")));
        assertEquals("", p.getModel().getValue("uploadlimit"));
    }

    @Test
    public void managerServiceComesBackAsJsonOrBlank() {
        FormView p = open(P, null);
        answer(p, "managerservice", map("classname", "x.Svc"));
        assertEquals(map("classname", "x.Svc"), JSON.parseObject((String) p.getModel().getValue("managerservice")));
        // The sub-form opened with classname taken from the stored JSON; an empty map answer
        // clears the field to "", and a null answer also leaves it blank.
        FormView c = answer(p, "managerservice", map());
        assertEquals("bos_attach_managerservice", c.getFormShowParameter().getFormId());
        assertEquals("x.Svc", c.getFormShowParameter().getCustomParam("classname"));
        assertEquals("", p.getModel().getValue("managerservice"));
        answer(p, "managerservice", null);
        assertEquals("", p.getModel().getValue("managerservice"));
    }

    /**
     * Opens a new demo bill with a QR page on it and returns the URL the page shows, which follows
     * the smsauth value saved at that moment.
     */
    private static String qrUrl() {
        FormView bill = open("bos_attachment_demo", null);
        FormShowParameter q = new FormShowParameter();
        q.setFormId("bos_mobile_upload_qrcode");
        bill.showForm(q);
        return (String) shown(bill.getShownForms().get(0), "qrcodeap", "url");
    }

    @Test
    public void smsPanelFollowsMobileUploadAndSavedSmsAuthSwitchesTheQrForm() {
        FormView p = open(P, null);
        assertEquals(true, state(p, "smsauthflex", "visible"));
        // Saving smsauth as true switches the QR URL to the auth form.
        p.getModel().setValue("smsauth", true);
        assertTrue(p.saveParameters());
        assertTrue(qrUrl().contains("/mobile.html?form=bos_mobile_upload_auth&"));
        // Turning mobile upload off hides the SMS panel and also resets smsauth to false, so the
        // next save returns the URL to the plain form.
        p.getModel().setValue("mobattachupload", false);
        assertEquals(false, state(p, "smsauthflex", "visible"));
        assertEquals(false, p.getModel().getValue("smsauth"));
        assertTrue(p.saveParameters());
        assertTrue(qrUrl().contains("/mobile.html?form=bos_mobile_upload&"));
        p.getModel().setValue("mobattachupload", true);
        assertEquals(true, state(p, "smsauthflex", "visible"));
    }
}
