/*
 * Tests the preview configuration form, opened either from the attachment server parameter form's
 * previewconfig_show or directly with custom params. The form maps the dotted keys of a flat map
 * onto its fields and shows or hides panels and tips by previewtype: type 0 hides the config
 * panel, while types 1 and 2 each show their own fields and tips. On OK it checks the required
 * fields of the chosen type and then hands a flat map back as JSON. Each test starts with the
 * parameter form's saved values cleared.
 */
package kd.bos.form.plugin.param;

import static kd.bos.form.plugin.param.ParamForms.*;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormView;
import kd.bos.svc.util.PropertiesUtil;

public class AttachPreviewConfigPluginTest {
    private static final String P = "bos_attachmentserverparam";
    private static final String C = "bos_attach_previewconfig";

    @Before
    public void setUp() {
        unsave(P);
    }

    private static FormView openFromParameterForm(FormView p) {
        // The click opens the config form as the newest shown form of the parameter form.
        p.click("previewconfig_show");
        return p.getShownForms().get(p.getShownForms().size() - 1);
    }

    /** J19: opened from the parameter form, WPS preview set up, OK hands the flat map back and closes. */
    @Test
    public void okReturnsTheFlatMapToTheCaller() {
        FormView p = open(P, null);
        FormView c = openFromParameterForm(p);
        assertEquals(C, c.getFormShowParameter().getFormId());
        // With nothing saved the type is "0" and the config panel is hidden.
        assertEquals("0", c.getModel().getValue("previewtype"));
        assertEquals(false, state(c, "configflex", "visible"));
        c.getModel().setValue("previewtype", "2");
        c.getModel().setValue("wpsappid", "A");
        c.getModel().setValue("wpsappsecret", "S");
        c.click("btnok");
        // The first render line ends with "closed" once OK succeeds.
        assertTrue(c.render().split("\n")[0].endsWith(" closed"));
        Map<String, Object> back = JSON.parseObject((String) p.getModel().getValue("previewconfig"));
        assertEquals("2", back.get("previewtype"));
        assertEquals("A", back.get("wps.appid"));
        assertEquals("S", back.get("wps.appsecret"));
        // Untouched fields still go back: the open style defaults to "0", and keys of the other
        // type such as yunHome.apiGateway.clientId are present.
        assertEquals("0", back.get("wps.previewstyle"));
        assertTrue(back.containsKey("yunHome.apiGateway.clientId"));
        // The caller's display field gets the chosen type's label.
        assertEquals("WPS预览", p.getModel().getValue("previewconfig_show"));
    }

    @Test
    public void panelsTipsAndFieldsFollowTheType() {
        // The integer type 1 comes back as the string "1", and each dotted key lands in its field,
        // e.g. yunHome.serverUrl in url.
        FormView c = open(C, map("previewtype", 1, "yunHome.serverUrl", "http://y", "yunHome.apiGateway.clientId", "c",
                "yunHome.apiGateway.tidSecret", "ts", "yunHome.customPreviewExt", "cad", "wps.appid", "A"));
        assertEquals("1", c.getModel().getValue("previewtype"));
        assertEquals("http://y", c.getModel().getValue("url"));
        assertEquals("c", c.getModel().getValue("clientid"));
        assertEquals("ts", c.getModel().getValue("tidsecret"));
        assertEquals("cad", c.getModel().getValue("custompreviewext"));
        assertEquals("0", c.getModel().getValue("yzjpreviewstyle"));
        assertEquals(PropertiesUtil.getProperty("hard-code-url.properties", "YZJ_TIPS_DETAIL"), shown(c, "yzjtips", "text"));
        String[] keys = {"configflex", "flexpanelap", "wpsconfigflex", "yzjtips", "wpstips", "custompreviewext"};
        // Row 0 holds the expected visibility for type 1 and row 1 the visibility for type 2, one
        // column for each key above.
        boolean[][] seen = {{true, true, false, true, false, true}, {true, false, true, false, true, false}};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], seen[0][i], state(c, keys[i], "visible"));
        }
        // The edit survives a switch to type 2 and back, so changing the type keeps the other
        // type's values.
        c.getModel().setValue("clientid", "edited");
        c.getModel().setValue("previewtype", "2");
        assertEquals("A", c.getModel().getValue("wpsappid"));
        assertEquals("0", c.getModel().getValue("wpspreviewstyle"));
        assertEquals(PropertiesUtil.getProperty("hard-code-url.properties", "WPS_TIPS_DETAIL"), shown(c, "wpstips", "text"));
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], seen[1][i], state(c, keys[i], "visible"));
        }
        c.getModel().setValue("previewtype", "1");
        assertEquals("c", c.getModel().getValue("clientid"));
        c.getModel().setValue("previewtype", "0");
        assertEquals(false, state(c, "configflex", "visible"));
    }

    @Test
    public void okChecksRequiredFieldsInOrder() {
        FormView c = open(C, null);
        c.getModel().setValue("previewtype", "1");
        // The rendered messages build up, so after n clicks there are n errors; each click names
        // the first empty field in this order, and filling that field moves the next click on to
        // the next field.
        String[][] steps = {{"clientid", "应用ID不能为空。"}, {"clientsecret", "客户端秘钥不能为空。"},
                {"tid", "企业（组织）ID不能为空。"}, {"uid", "用户ID不能为空。"}, {"tidsecret", "企业（组织）安全码不能为空。"},
                {"url", "请求地址不能为空。"}};
        int n = 0;
        for (String[] s : steps) {
            c.click("btnok");
            String page = c.render();
            assertEquals(++n, count(page, "error: "));
            assertTrue(page, page.contains("error: " + s[1] + "\n"));
            c.getModel().setValue(s[0], "x");
        }
        c.getModel().setValue("previewtype", "2");
        c.getModel().setValue("wpsappid", "A");
        c.getModel().setValue("wpsappsecret", "S");
        // A blank style counts as empty, so OK reports it and the form stays open.
        c.getModel().setValue("wpspreviewstyle", " ");
        c.click("btnok");
        assertTrue(c.render().contains("error: 预览页面打开方式不能为空。"));
        assertFalse(c.render().split("\n")[0].endsWith(" closed"));
    }

    @Test
    public void typeZeroReturnsTheCallersSettings() {
        FormView p = open(P, null);
        // The caller's JSON becomes the form's starting values.
        p.getModel().setValue("previewconfig", "{\"previewtype\":\"2\",\"wps.appid\":\"A\"}");
        FormView c = openFromParameterForm(p);
        assertEquals("A", c.getModel().getValue("wpsappid"));
        c.getModel().setValue("previewtype", "0");
        c.click("btnok");
        // Type 0 sends back the caller's settings with only the type changed: previewtype 0 and
        // wps.appid A, with nothing added.
        assertEquals(map("previewtype", "0", "wps.appid", "A"), JSON.parseObject((String) p.getModel().getValue("previewconfig")));
        assertEquals("默认预览", p.getModel().getValue("previewconfig_show"));
    }
}
