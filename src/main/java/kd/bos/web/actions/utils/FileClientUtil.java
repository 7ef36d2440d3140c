/*
 * Supports client detection and a QR-code scan flow. checkAgentIsMobile classifies a request by
 * its User-Agent header. The QR methods find the page that shows the QR control in the current
 * session, set that control to the scanned status, and push the page's pending actions to the
 * current user over a web socket. updateQRStatus(view, qrPageId) chains these steps, and the push
 * must follow the status update so that the action list carries the change.
 */
package kd.bos.web.actions.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.qrcode.QRCodeOption;
import kd.bos.form.control.qrcode.QRCodeStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class FileClientUtil {

    /**
     * Substrings matched anywhere in the User-Agent, checked only after the desktop exclusions
     * above.
     */
    private static final String[] AGENTS_MOBILE = new String[]{"Android", "iPhone", "iPod", "iPad", "Windows Phone",
            "MQQBrowser"};

    private static final String CONTROL_KEY_QRCODE = "qrcodeap";

    private static final Log log = LogFactory.getLog(FileClientUtil.class);

    private static final String BOS_ATTACHMENT = "bos-attachment";

    public static final String SESSION_CHECK_ID = "checkId";

    /**
     * 检查请求的客户端是否是移动设备
     *
     * @param request
     * @return true:移动设备 </ br> false:非移动设备
     */
    public static boolean checkAgentIsMobile(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        String ua = request.getHeader("User-Agent");
        boolean isMobile = false;
        if (ua == null) {
            return isMobile;
        }
        // windows环境下的调试模式，不是移动
        if (ua.contains("Windows NT") && !(ua.contains("Windows NT") && ua.contains("compatible; MSIE 9.0;"))) {
            return isMobile;
        }
        // windows或mac环境，不是移动
        if (ua.contains("Windows NT") || ua.contains("Macintosh")) {
                return isMobile;
        }

        for (String item : AGENTS_MOBILE) {
            if (ua.contains(item)) {
                isMobile = true;
                break;
            }
        }
        return isMobile;
    }

    /**
     * 发送更新状态ws
     * @param view
     */
    public static void sendQRControlWebSocketAction(IFormView view){
        List<String> users = new ArrayList<>();
        // The action is pushed only to the user of the current request.
        users.add(String.valueOf(RequestContext.get().getCurrUserId()));
        List<Object> acts = view.getActionResult();
        // Nothing is sent when the view has no pending actions.
        if (!acts.isEmpty()) {
            Map<String, Object> arg = new HashMap<>(3);
            arg.put("pageId",view.getPageId());
            arg.put("actions",acts);
            log.info("kd.bos.web.actions.utils.FileClientUtil.sendQRControlWebSocketAction, pageId = " + view.getPageId() + ", actions = " + SerializationUtils.toJsonString(acts));
            PushServiceHelper.sendWebSocketAction("sendDynamicFormAction",arg,users);
        }
    }

    /**
     * 更新二维码状态
     * @param view
     * @param qrCodeStatus
     * @param message
     */
    public static void updateQRStatus(IFormView view, QRCodeStatus qrCodeStatus, String message){
        // The view must contain a QRCode control with key "qrcodeap".
        QRCode qrCodeAp = view.getControl(CONTROL_KEY_QRCODE);
        qrCodeAp.setStatus(new QRCodeOption(qrCodeStatus, message));
    }

    public static IFormView getViewByPageId(String pageId){
        SessionManager sm = SessionManager.getCurrent();
        sm.setRequestThread(true);
        return sm.getView(pageId);
    }

    /**
     * 通过扫描的页面pageId更新二维码状态
     * @param view
     * @param qrPageId
     */
    public static void updateQRStatus(IFormView view, String qrPageId){
        // Only a top-level view triggers the update; calls from child views return without doing
        // anything.
        if (view.getParentView()!=null) {
            return;
        }
        IFormView qrView = getViewByPageId(qrPageId);
        // The page may no longer exist in this session, in which case the method only logs and
        // stops.
        if (qrView == null) {
            log.info("qrView is null.");
            return;
        }
        FileClientUtil.updateQRStatus(qrView, QRCodeStatus.Scanned,
                ResManager.loadKDString("已扫描", "MobileUploadPlugin_8", BOS_ATTACHMENT));
        log.info("sent webSocketAction --- qrView.");
        // Sent after the status change so that the pushed actions include the new scanned state.
        FileClientUtil.sendQRControlWebSocketAction(qrView);
    }
}
