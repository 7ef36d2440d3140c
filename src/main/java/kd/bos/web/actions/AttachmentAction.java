/*
 * Entry points for third-party preview and edit callbacks, each handing the request to
 * PreviewCallBackService. fileInfoForWps and onlyOfficeEditCallback leave the whole response to
 * that service, while onNotifyForWps writes the reply itself.
 */
package kd.bos.web.actions;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.service.attachment.PreviewCallBackService;

/**
 * 第三方预览编辑的回调入口，具体逻辑由PreviewCallBackService处理
 */
public class AttachmentAction {

    public static void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PreviewCallBackService.fileInfoForWps(request, response);
    }

    /**
     * WPS事件通知：记录请求后返回200及空的JSON
     */
    public static void onNotifyForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PreviewCallBackService.onNotifyForWps(request);
        response.setStatus(HttpServletResponse.SC_OK);
        ActionUtil.writeResponseJson(response, "");
    }

    /**
     * Unlike the other two entries this is an instance method, so callers need an AttachmentAction
     * object.
     */
    public void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PreviewCallBackService.onlyOfficeEditCallback(request, response);
    }
}
