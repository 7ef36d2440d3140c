/*
 * Generates a QR code that opens a mobile upload form on a phone without signing in, linked to
 * this QR page and to the PC upload page that opened it. registerListener attaches the plugin to
 * the QR control. After new data is created, and again whenever the control asks for its URL,
 * updateQRCode runs. It builds the link in genNoSignInUrl, passes it to
 * LoginServiceHelper.buildSecureAccessUrl to make it a secure link, and writes the result and a
 * status to the control. With no parent view, the URL comes back blank and the control shows a
 * failure status instead.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.qrcode.QRCodeEvent;
import kd.bos.form.control.qrcode.QRCodeListener;
import kd.bos.form.control.qrcode.QRCodeOption;
import kd.bos.form.control.qrcode.QRCodeStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.servicehelper.login.LoginServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;

/**
 * 附件管理页面二维码上传插件
 *
 */
public class MobileUploadQRCodePlugin extends AbstractFormPlugin implements QRCodeListener {

    private static final String CONTROL_KEY_QRCODE = "qrcodeap";

    private static final String BOS_ATTACHMENT = "bos-attachment";

    private static final Log log = LogFactory.getLog(MobileUploadQRCodePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The listener must be added here so that the QR control's URL requests reach
        // getQrCodeUrl.
        QRCode qrCodeAp = this.getControl(CONTROL_KEY_QRCODE);
        qrCodeAp.addQRCodeListener(this);
    }

    /**
     * Called back by the QR control when it needs a URL, so every request builds a new link with a
     * new identification value.
     */
    public void getQrCodeUrl(QRCodeEvent event) {
        this.updateQRCode();
    }

    public void afterCreateNewData(EventObject e) {
        this.updateQRCode();
    }

    /**
     * Reads the public "smsauth" parameter from cache; a missing value gives false, and any other
     * value is true only if its text parses as "true" (case-insensitive).
     */
    private boolean isSMSAuth() {
        Object smsAuthStr = SystemParamServiceHelper.loadPublicParameterFromCache("smsauth");
        if (smsAuthStr == null) {
            return false;
        }
        return Boolean.parseBoolean(String.valueOf(smsAuthStr));
    }

    /**
     * 生成移动端免登地址
     * @return 手机端上传页面地址
     */
    private String genNoSignInUrl() {
        BuildSecureUrlParam buildSecureUrlParam = new BuildSecureUrlParam();
        String url = UrlService.getDomainContextUrl();
        // With SMS authentication on, the phone opens the auth variant of the upload form;
        // otherwise it opens the plain upload form.
        if (isSMSAuth()) {
            url = url + "/mobile.html?form=bos_mobile_upload_auth";
        } else {
            url = url + "/mobile.html?form=bos_mobile_upload";
        }
        // A dashless random UUID serves as the one-off identification value, which is later bound
        // to the secure URL as its parameter.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        url += "&identification=" + uuid + "&qrPageId=" + this.getView().getPageId();
        IFormView pcUploadView = this.getView().getParentView();
        // Without a parent view there is no PC upload page to send files to, so a blank string is
        // returned and updateQRCode shows the failure message.
        if (pcUploadView == null) {
            return "";
        }
        url += "&pcUploadPageId=" + this.getView().getParentView().getPageId() + "&checkId="
                + RequestContext.get().getGlobalSessionId();
        // 日志中不输出标识和会话ID
        log.info(MobileUploadQRCodePlugin.class.getName() + ".genNoSignInUrl = "
                + url.substring(0, url.indexOf("&identification=")));

        // The secure URL is bound to the identification parameter and its UUID, and to the
        // bos_mobile_upload form id even when the auth variant form is chosen.
        buildSecureUrlParam.setUrl(url);
        buildSecureUrlParam.setParamName("identification");
        buildSecureUrlParam.setParamValue(uuid);
        buildSecureUrlParam.setFormId("bos_mobile_upload");

        // 超时时间：300秒，高于前端轮询二维码时间
        buildSecureUrlParam.setExpireTime(300);
        return LoginServiceHelper.buildSecureAccessUrl(buildSecureUrlParam);
    }

    private void updateQRCode() {
        QRCode qrCodeAp = this.getControl(CONTROL_KEY_QRCODE);
        String url = this.genNoSignInUrl();
        // A blank URL here only ever comes from the missing parent view, which is why the message
        // names that cause.
        if (StringUtils.isBlank(url)) {
            qrCodeAp.setStatus(
                    new QRCodeOption(QRCodeStatus.Failure, ResManager.loadKDString("二维码生成失败，失败原因：未找到单据页面。",
                            "MobileUploadQRCodePlugin_0", BOS_ATTACHMENT, new Object[0])));
            return;
        }
        qrCodeAp.setUrl(url);
        qrCodeAp.setValidDuration(25000);
        // A default QRCodeOption resets the status, so a failure shown earlier is cleared once a
        // valid URL is set.
        qrCodeAp.setStatus(new QRCodeOption());
    }

}
