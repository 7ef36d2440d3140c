/*
 * Drives the file-server configuration form through the ParamForms helpers and checks how it
 * behaves. The help links carry the request language, and an account whose initial version is 7
 * gets a locked edit mode. An older preview configuration on the public parameter template is
 * migrated into the form until the form saves its own values. The tests also cover mirrored
 * fields, callback-parameter checks, edit groups that follow the preview group, required and URL
 * checks that cancel a save, and one-time encryption of secrets. setUp removes whatever the form
 * saved, blanks both template keys and sets Chinese as the request language, so each test starts
 * with nothing saved.
 */
package kd.bos.form.plugin.param;

import static kd.bos.form.plugin.param.ParamForms.*;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormView;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.PropertiesUtil;
import kd.bos.util.EncryptUtils;

public class ShowFileServiceConfigPluginTest {
    /**
     * F is the form under test, and saved() reads its stored values. TPL is the template that the
     * form migrates previewconfig and file_edit_mode from while F has nothing saved.
     */
    private static final String F = "bos_fileserverconfig";
    private static final String TPL = "bos_publicparametertpl";

    @Before
    public void setUp() {
        // Several checks hold only while the form has nothing saved, such as migration and the
        // preview group driving the edit group, so earlier saves must be removed here.
        unsave(F);
        // Both keys are blanked, so there is nothing to migrate unless a test writes its own
        // template values.
        SystemParamServiceHelper.savePublicParameter(TPL, map("previewconfig", "", "file_edit_mode", ""));
        RequestContext.getOrCreate().setLang(Lang.zh_CN);
    }

    @After
    public void tearDown() {
        // Both properties are read when a form or service opens, and they would otherwise leak
        // into later tests in the same JVM.
        System.clearProperty("account.initialversion");
        System.clearProperty("attachmentServer.previewImpl.className");
    }

    private static Map<String, Object> saved() {
        return SystemParamServiceHelper.ParameterReader.load(F);
    }

    @Test
    public void linksCarryLanguageAndVersionSevenLocksEditMode() {
        // The expected link is the configured WPSPLINK value followed by the request language in
        // hyphen form, so zh_CN gives "&lang=zh-CN".
        String url = PropertiesUtil.getProperty("resources/hard-code-url", "WPSPLINK");
        assertEquals(url + "&lang=zh-CN", shown(open(F, null), "wpspreviewtipslink", "url"));
        // The language is read when the form opens, so the form is reopened after the switch.
        RequestContext.getOrCreate().setLang(Lang.en_US);
        assertEquals(url + "&lang=en-US", shown(open(F, null), "hyperlinkap1", "url"));
        FormView v = open(F, null);
        // With the template blank and nothing saved, edit mode defaults to "1" and stays editable,
        // and the two panels show the unlocked layout.
        assertEquals("1", v.getModel().getValue("file_edit_mode"));
        assertEquals(true, state(v, "file_edit_mode", "enable"));
        assertEquals(true, state(v, "flexpanelap2", "visible"));
        assertEquals(false, state(v, "defaultwpstipsflex", "visible"));
        v.getModel().setValue("file_edit_mode", "2");
        assertTrue(v.saveParameters());
        // The version is set after saving "2" and before reopening. The saved value survives, but
        // the field is disabled and the panel visibility flips.
        System.setProperty("account.initialversion", "7");
        v = open(F, null);
        assertEquals("2", v.getModel().getValue("file_edit_mode"));
        assertEquals(false, state(v, "file_edit_mode", "enable"));
        assertEquals(false, state(v, "flexpanelap2", "visible"));
        assertEquals(true, state(v, "defaultwpstipsflex", "visible"));
    }

    @Test
    public void oldPreviewConfigIsMigratedUntilSaved() {
        // previewtype 2 is given as a JSON number here. Together with edit mode "1", it migrates
        // to preview group 2, edit group 2 and parsing group 1, and the WPS id and secret are
        // copied into wpsappid1 and wpsappsecret1.
        SystemParamServiceHelper.savePublicParameter(TPL, map("file_edit_mode", "1",
                "previewconfig", "{\"previewtype\":2,\"wps.appid\":\"A\",\"wps.appsecret\":\"S\"}"));
        FormView v = open(F, null);
        assertEquals("2", v.getModel().getValue("previewbuttongroup"));
        assertEquals("2", v.getModel().getValue("editbuttongroup"));
        assertEquals("1", v.getModel().getValue("editparsingbuttongroup"));
        assertEquals("A", v.getModel().getValue("wpsappid1"));
        assertEquals("S", v.getModel().getValue("wpsappsecret1"));
        // no edit mode: the edit group keeps its default
        SystemParamServiceHelper.savePublicParameter(TPL, map("file_edit_mode", "",
                "previewconfig", "{\"previewtype\":\"2\"}"));
        // With file_edit_mode blank, the edit group keeps "1" even though previewtype "2" is given
        // as a string.
        v = open(F, null);
        assertEquals("1", v.getModel().getValue("editbuttongroup"));
        // The save is cancelled because the migrated preview group leaves its required credentials
        // empty.
        assertFalse(v.saveParameters());
        assertTrue(v.render().contains("error: 请填写文件预览配置参数："));
        // an edit mode but no preview config: nothing to migrate for preview
        SystemParamServiceHelper.savePublicParameter(TPL, map("file_edit_mode", "1"));
        // This map has no previewconfig key, so the preview group keeps its default "0".
        assertEquals("0", open(F, null).getModel().getValue("previewbuttongroup"));
        // Yunzhijia with a preview plug-in class becomes the custom preview
        System.setProperty("attachmentServer.previewImpl.className", "x.Preview");
        SystemParamServiceHelper.savePublicParameter(TPL, map("file_edit_mode", "",
                "previewconfig", "{\"previewtype\":1,\"yunHome.apiGateway.clientId\":\"c\",\"yunHome.serverUrl\":\"http://y\"}"));
        v = open(F, null);
        assertEquals("5", v.getModel().getValue("previewbuttongroup"));
        assertEquals("c", v.getModel().getValue("clientid"));
        assertEquals("http://y", v.getModel().getValue("url"));
        // After this save, reopening shows the saved "0" even though the template and property
        // still describe group 5, so migration stops once values are saved.
        v.getModel().setValue("previewbuttongroup", "0");
        assertTrue(v.saveParameters());
        assertEquals("0", open(F, null).getModel().getValue("previewbuttongroup"));
    }

    @Test
    public void pairedFieldsCallbackParamsAndGroups() {
        FormView v = open(F, null);
        // In each pair, setting the first field copies the value into the second. The direction
        // varies: wpsappid1 feeds wpsappid2, but appsecret2 feeds appsecret1.
        String[][] pairs = {{"wpsappid1", "wpsappid2"}, {"appsecret2", "appsecret1"},
                {"onlyofficedeployaddress1", "onlyofficedeployaddress"}, {"wpsv3serveraddress", "wpsv3editserveraddress"},
                {"wpspridowndomain1", "wpspridowndomain"}, {"jwtsecret1", "jwtsecret"}};
        for (String[] p : pairs) {
            v.getModel().setValue(p[0], "v-" + p[0]);
            assertEquals("v-" + p[0], v.getModel().getValue(p[1]));
        }
        // Clearing the source writes an empty string into the mirror, not null.
        v.getModel().setValue("wpsv3serveraddress", null);
        assertEquals("", v.getModel().getValue("wpsv3editserveraddress"));
        v.getModel().setValue("wpspubcallbackparam", "a=1&b=2");
        assertEquals("a=1&b=2", v.getModel().getValue("wpspubcallbackparam"));
        // A null callback parameter raises no format tip.
        v.getModel().setValue("wpspubcallbackparam", null);
        assertFalse(v.render().contains("所填的参数格式不符合要求。"));
        // On wpspricallbackparam1, both a lone pair and a trailing key without '=' are rejected.
        // The field is reset to null and a format tip is shown.
        for (String bad : new String[] {"a=1", "a=1&b"}) {
            v.getModel().setValue("wpspricallbackparam1", bad);
            assertNull(v.getModel().getValue("wpspricallbackparam1"));
        }
        assertTrue(v.render().contains("tip: 所填的参数格式不符合要求。"));
        // Each row is a preview group and the edit group it produces while nothing is saved. For
        // example, groups 5 and 0 both give edit group "1", while 2, 3 and 4 carry over unchanged.
        String[][] groups = {{"3", "3"}, {"5", "1"}, {"4", "4"}, {"0", "1"}, {"2", "2"}};
        for (String[] g : groups) {
            v.getModel().setValue("previewbuttongroup", g[0]);
            assertEquals(g[1], v.getModel().getValue("editbuttongroup"));
        }
        // The boxes are ticked one after another without clearing the earlier ones. Each row gives
        // the edit group and parsing group that result from ticking that box.
        String[][] boxes = {{"editfilebyonlyoffice", "3", "1"}, {"editfilebydocumentcenter", "2", "2"},
                {"editfilebyopenplatfrom", "2", "1"}};
        for (String[] b : boxes) {
            v.getModel().setValue(b[0], true);
            assertEquals(b[1], v.getModel().getValue("editbuttongroup"));
            assertEquals(b[2], v.getModel().getValue("editparsingbuttongroup"));
        }
        // Unticking the open-platform box puts the parsing group back to "1".
        v.getModel().setValue("editfilebyopenplatfrom", false);
        assertEquals("1", v.getModel().getValue("editparsingbuttongroup"));
        // Saving here puts a stored record in place, and the reopened form below is checked
        // against it.
        v.getModel().setValue("wpsappsecret1", "s");
        assertTrue(v.saveParameters());
        // once something is saved the preview group no longer drives the edit group
        v = open(F, null);
        v.getModel().setValue("previewbuttongroup", "3");
        assertEquals("2", v.getModel().getValue("editbuttongroup"));
        // After a save, toggling the OnlyOffice box off and on still sets the edit group, unlike
        // the preview group above.
        v.getModel().setValue("editfilebyonlyoffice", false);
        v.getModel().setValue("editfilebyonlyoffice", true);
        assertEquals("3", v.getModel().getValue("editbuttongroup"));
    }

    @Test
    public void requiredAndUrlChecksCancel() {
        FormView v = open(F, null);
        // Group 2 with parsing group 2 and only the app package filled leaves the other required
        // preview and edit fields empty.
        v.getModel().setValue("previewbuttongroup", "2");
        v.getModel().setValue("previewparsingbuttongroup", "2");
        v.getModel().setValue("apppackage1", "pkg");
        assertFalse(v.saveParameters());
        String page = v.render();
        // All missing fields are reported in one message, which appears once.
        assertEquals(1, count(page, "请填写"));
        String msg = page.substring(page.indexOf("请填写"), page.indexOf('\n', page.indexOf("请填写")));
        assertTrue(msg, msg.startsWith("请填写文件预览配置参数：") && msg.endsWith("。"));
        // The message splits at the full-width semicolon. Preview labels come before it and edit
        // labels after it. apppackage1 was filled, so its label must be absent.
        String pre = msg.substring(0, msg.indexOf('；'));
        String edit = msg.substring(msg.indexOf('；'));
        assertTrue(msg, pre.contains("应用密钥") && pre.contains("文件服务器访问地址") && !pre.contains("应用包名"));
        assertTrue(msg, edit.startsWith("；文件编辑配置参数：") && edit.contains("APPID") && edit.contains("APPKEY"));
        // A cancelled save stores nothing.
        assertTrue(saved().isEmpty());

        v = open(F, null);
        // Edit group 4 alone requires only the tomcat address.
        v.getModel().setValue("editbuttongroup", "4");
        assertFalse(v.saveParameters());
        assertTrue(v.render().contains("error: 请填写文件编辑配置参数：tomcat地址。\n"));

        v = open(F, null);
        v.getModel().setValue("previewbuttongroup", "4");
        // A value without a scheme fails the URL check, and the error quotes the value. A value
        // with a scheme and a trailing slash passes.
        v.getModel().setValue("tomcatintranetaddress1", "yozo-host:8080");
        v.getModel().setValue("tomcatintranetaddress2", "http://yozo:8080");
        assertFalse(v.saveParameters());
        assertTrue(v.render().contains("error: “yozo-host:8080”参数格式不符合规范或不可用，请参考示例：“https://www.xx.com”进行修改。"));
        v.getModel().setValue("tomcatintranetaddress1", "http://yozo:8080/");
        assertTrue(v.saveParameters());
    }

    @Test
    public void secretsAreEncryptedOnce() {
        FormView v = open(F, null);
        // Each secret is set in plain text, then the no-op operation runs twice.
        String[] secrets = {"wpsappsecret1", "appsecret1", "jwtsecret"};
        for (String s : secrets) {
            v.getModel().setValue(s, "p-" + s);
        }
        v.getModel().setValue("wpsappid1", "id");
        assertTrue(v.invokeOperation("donothing"));
        assertTrue(v.invokeOperation("donothing"));
        // After two runs, each value is "$$" followed by one layer of encryption that decrypts to
        // the plain text, so the second run does not encrypt again. The non-secret wpsappid1 stays
        // as typed.
        for (String s : secrets) {
            String stored = (String) v.getModel().getValue(s);
            assertTrue(stored.startsWith("$$"));
            assertEquals("p-" + s, EncryptUtils.decrypt(null, stored.substring(2)));
        }
        assertEquals("id", v.getModel().getValue("wpsappid1"));
    }
}
