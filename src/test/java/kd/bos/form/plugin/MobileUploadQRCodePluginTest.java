/*
 * Checks the QR page that the bill opens for mobile upload. Opening the page stores the upload
 * source and the control key in the bill's page cache. It also gives the qrcodeap control a URL, a
 * validity of 25000 and an empty status, and stores the URL's identification in the sessionless
 * identification cache. With SMS auth saved, the URL opens the auth form instead; a QRCode event
 * asks for a new URL; and a QR page opened without a bill reports a failure.
 */
package kd.bos.form.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormView;
import kd.bos.form.control.qrcode.QRCodeEvent;
import kd.bos.servicehelper.login.LoginServiceHelper;
import kd.bos.url.UrlService;

public class MobileUploadQRCodePluginTest {

    @Before
    public void setUp() {
        MobileUploadFixture.reset(false);
    }

    @Test
    public void billMobileUploadOpensQrCodeWithSecureUrl() {
        FormView bill = MobileUploadFixture.open("bos_attachment_demo");
        FormView qr = bill.mobileUpload("attachmentpanel");

        // The panel records source "1"; the attachmentfield scan in the SMS test records "2".
        assertEquals("1", bill.getPageCache().get("redis_key_upload_source"));
        assertEquals("attachmentpanel", bill.getPageCache().get("redis_key_mobile_upload_control_key"));
        Map<String, Object> shown = qr.getControl("qrcodeap").getMeta();
        String url = (String) shown.get("url");
        assertTrue(url, url.startsWith(UrlService.getDomainContextUrl() + "/mobile.html?form=bos_mobile_upload&identification="));
        // The URL carries the QR page id, the bill page id, the check id gs-1 and a token, which
        // the phone form reads back as query values.
        assertTrue(url, url.contains("&qrPageId=" + qr.getPageId() + "&pcUploadPageId=" + bill.getPageId() + "&checkId=gs-1&kdtoken="));
        assertEquals(25000, shown.get("validDuration"));
        assertEquals("", shown.get("status"));
        // Pulls the word characters after identification= out of the URL; the cache maps
        // "identification=" plus that value to the phone form id.
        String id = url.replaceAll(".*identification=(\\w+).*", "$1");
        assertEquals("bos_mobile_upload", CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(LoginServiceHelper.IDENTIFICATION_REGION).get("identification=" + id));
    }

    @Test
    public void smsAuthNoParentAndUrlRequests() {
        MobileUploadFixture.reset(true);
        FormView bill = MobileUploadFixture.open("bos_attachment_demo");
        FormView qr = bill.mobileUpload("attachmentfield");
        String url = MobileUploadFixture.url(qr);
        assertTrue(url, url.contains("mobile.html?form=bos_mobile_upload_auth&"));
        assertEquals("2", bill.getPageCache().get("redis_key_upload_source"));

        // the control asks for a URL again: a new identification and token
        qr.getControl("qrcodeap").fire(new QRCodeEvent(qr.getControl("qrcodeap")));
        // Each request makes a new identification and token, so the URL differs from the first
        // one.
        assertNotEquals(url, MobileUploadFixture.url(qr));

        // Opened directly, the QR page has no bill behind it, so it shows no URL and a failure
        // status saying the bill page was not found.
        FormView orphan = MobileUploadFixture.open("bos_mobile_upload_qrcode");
        assertNull(MobileUploadFixture.url(orphan));
        assertEquals("Failure 二维码生成失败，失败原因：未找到单据页面。", orphan.getControl("qrcodeap").getMeta().get("status"));
    }
}
