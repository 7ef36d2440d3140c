/*
 * Routes each WPS V3 callback endpoint to WpsV3Handle.callBackDispatch with a fixed type code and
 * writes the returned string as the JSON response.
 */
package kd.bos.svc.attachment.wps.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.v3.WpsV3Handle;
import kd.bos.svc.attachment.wps.v3.dto.WpsCallTypeConstant;

/**
 * Every method follows the same pattern, so a new callback needs a code value that
 * callBackDispatch recognises. The codes don't follow method order: for example, permission uses 2
 * and download uses 3.
 */
public class WpsV3Action {
    private static final Log log = LogFactory.getLog(WpsV3Action.class);

    /**
     * 文件基本信息回调接口
     */
    public static void fileInfoCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter fileInfoCallBack");
        // Code 1 is the file-information callback. None of these methods sets a status explicitly
        // before writing the result.
        String result = WpsV3Handle.callBackDispatch(request, WpsCallTypeConstant.CALL_FILE_INFO);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 下载文件回调
     */
    public static void downloadCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter downloadCallBack");
        String result = WpsV3Handle.callBackDispatch(request, WpsCallTypeConstant.CALL_URL);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 自定义文档操作权限
     */
    public static void permissionCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter permissionCallBack");
        // Each code is used by exactly one method; swapping codes between methods would route a
        // request to the wrong callback logic.
        String result = WpsV3Handle.callBackDispatch(request, WpsCallTypeConstant.CALL_PERMISSION);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 上传回调
     */
    public static void uploadCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter uploadCallBack");
        String result = WpsV3Handle.callBackDispatch(request, WpsCallTypeConstant.CALL_UPLOAD);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 用户信息回调
     */
    public static void userCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter userCallBack");
        String result = WpsV3Handle.callBackDispatch(request, WpsCallTypeConstant.CALL_USERS);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 水印回调
     */
    public static void watermarkCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter watermarkCallBack");
        String result = WpsV3Handle.callBackDispatch(request, WpsCallTypeConstant.CALL_WATERMARK);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 上传前先准备
     */
    public static void uploadPrepare(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter uploadPrepare");
        // The multi-step upload uses codes 7, 8 and 9 for prepare, address and complete, separate
        // from the single-step upload callback on code 4.
        String result = WpsV3Handle.callBackDispatch(request, WpsCallTypeConstant.CALL_UPLOAD_PREPARE);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 上传
     */
    public static void uploadAddress(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter uploadAddress");
        String result = WpsV3Handle.callBackDispatch(request, WpsCallTypeConstant.CALL_UPLOAD_ADDRESS);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 完成上传
     */
    public static void uploadComplete(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike the other callbacks, this one logs at info level, so it is recorded even when
        // debug logging is off.
        log.info("enter uploadComplete");
        String result = WpsV3Handle.callBackDispatch(request, WpsCallTypeConstant.CALL_UPLOAD_COMPLETE);
        ActionUtil.writeResponseJson(response, result);
    }
}
