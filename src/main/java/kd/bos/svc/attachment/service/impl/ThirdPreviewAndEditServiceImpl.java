/*
 * The built-in ThirdPreviewAndEditService: it handles no extra callback path, so any such request
 * gets 404, and it only logs each saved edit.
 */
package kd.bos.svc.attachment.service.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.service.ThirdPreviewAndEditService;
import kd.bos.svc.attachment.service.args.SaveEditFileArgs;

/**
 * Holds no state of its own, so one instance can serve concurrent requests.
 */
public class ThirdPreviewAndEditServiceImpl implements ThirdPreviewAndEditService {
    private static final Log log = LogFactory.getLog(ThirdPreviewAndEditServiceImpl.class);

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The URI is logged before replying so that an unhandled callback path can still be traced
        // after the client gets 404.
        log.info("no third preview and edit handler for uri: " + request.getRequestURI());
        // sendError commits the response, so nothing may be written to it after this call.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    public void saveEditFile(SaveEditFileArgs args) {
        // Only logs: the content at tempUrl is neither read nor stored here, and a null args would
        // throw NullPointerException.
        log.info("third edit file saved, fileName: " + args.getFileName() + ", tempUrl: " + args.getTempUrl()
                + ", identifyType: " + args.getIdentifyType() + ", customEditInfo: " + args.getCustomEditInfo());
    }
}
