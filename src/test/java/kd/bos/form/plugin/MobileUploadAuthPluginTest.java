/*
 * Tests the phone verification page of mobile upload. setUp resets the fixture, opens a QR page
 * from the demo bill's attachment panel, and opens its URL as a phone. The tests cover scan status
 * and push, SMS codes with a countdown, submit refusals, opening the upload page on a correct
 * code, and locking the page.
 */
package kd.bos.form.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

public class MobileUploadAuthPluginTest {
    private FormView qr;
    private FormView auth;

    @Before
    public void setUp() {
        MobileUploadFixture.reset(true);
        qr = MobileUploadFixture.open("bos_attachment_demo").mobileUpload("attachmentpanel");
        auth = MobileUploadFixture.phone(MobileUploadFixture.url(qr));
    }

    private String code() {
        List<String> sms = MessageCenterServiceHelper.OUTBOX;
        // Pulls the digits from the newest SMS in the outbox, so the code always comes from the
        // latest send.
        return sms.get(sms.size() - 1).replaceAll(".*您的验证码为：(\\d+)，.*", "$1");
    }

    @Test
    public void phoneGetsCodeBySmsAndOpensUpload() {
        assertEquals("bos_mobile_upload_auth", auth.getEntityId());
        assertEquals("13800000000", auth.getModel().getValue("phonenumbertxt"));
        assertEquals("Scanned 已扫描", qr.getControl("qrcodeap").getMeta().get("status"));
        // Opening the phone page marks the QR page scanned and pushes a message containing the QR
        // page id.
        assertTrue(PushServiceHelper.OUTBOX.get(0), PushServiceHelper.OUTBOX.get(0).contains(qr.getPageId()));

        auth.click("sendsms");
        assertTrue(auth.render(), auth.render().contains("#sendsms Button enabled=false"));
        assertTrue(MessageCenterServiceHelper.OUTBOX.get(0).startsWith("sms 13800000000: 您的验证码为："));
        assertTrue(code().matches("\\d{1,6}"));
        assertTrue(auth.render(), auth.render().contains("#countdownap CountDown visible=true {duration=60, start=true}"));

        auth.getModel().setValue("authcodebyuser", code());
        auth.click("submit");
        FormView upload = auth.getShownForms().get(0);
        assertEquals("bos_mobile_upload", upload.getEntityId());
        // A correct code opens bos_mobile_upload in place of the home page, with the same custom
        // parameters as the verification page.
        assertEquals(auth.getFormShowParameter().getCustomParams(), upload.getFormShowParameter().getCustomParams());
        assertEquals("ReplaceHomePage", upload.getFormShowParameter().getOpenStyle().getShowType().name());
    }

    @Test
    public void refusedCodesAndCountdownEnd() {
        // Submitting before any send, then with no code entered, then with the real code plus a
        // trailing 0 produces three distinct confirms, in that order.
        auth.click("submit");
        auth.click("sendsms");
        auth.click("submit");
        auth.getModel().setValue("authcodebyuser", code() + "0");
        auth.click("submit");
        String r = auth.render();
        assertTrue(r, r.contains("confirm None: 验证码已失效或还未生成验证码。\n  confirm None: 请输入验证码。\n  confirm None: 验证码错误。"));

        // Ending the countdown hides it and re-enables sendsms.
        auth.getControl("countdownap").fire(new CountDownEvent(auth.getControl("countdownap")));
        assertTrue(auth.render(), auth.render().contains("#countdownap CountDown visible=false"));
        assertTrue(auth.render(), auth.render().contains("#sendsms Button enabled=true"));

        auth.getModel().setValue("authcodebyuser", code());
        auth.click("submit");
        // A code works only once: the second submit finds it spent, so only one form opens and the
        // expired-code message appears twice in total.
        auth.click("submit");
        assertEquals(1, auth.getShownForms().size());
        assertEquals(2, auth.render().split("验证码已失效或还未生成验证码。").length - 1);
    }

    @Test
    public void wrongSessionOrNoPhoneLocks() {
        // A checkId other than the one the QR page issued locks the page with an OK confirm, a
        // disabled panel and toolbar, and no phone number.
        String url = MobileUploadFixture.url(qr).replace("checkId=gs-1", "checkId=gs-2");
        FormView stale = MobileUploadFixture.phone(url);
        String r = stale.render();
        assertTrue(r, r.contains("confirm OK: 二维码已失效或已被使用，请重新生成二维码！"));
        assertTrue(r, r.contains("#flexpanelap3 Control enabled=false") && r.contains("#mtoolbarap Toolbar enabled=false"));
        assertEquals("", stale.getModel().getValue("phonenumbertxt"));

        // A user with an empty phone gets two confirms on sendsms, but the page stays enabled.
        BusinessDataServiceHelper.table("bos_user").get(1001L).set("phone", "");
        FormView noPhone = MobileUploadFixture.phone(MobileUploadFixture.url(qr));
        noPhone.click("sendsms");
        r = noPhone.render();
        assertTrue(r, r.contains("confirm None: 查询不到当前用户的手机号。\n  confirm None: 发送失败，查询不到当前用户的手机号。"));
        assertFalse(r, r.contains("enabled=false"));
    }
}
