// Stand-in for the workflow module's download handle of workflow attachments (wfAttachId).
package kd.bos.workflow.attachment;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.web.actions.handler.IAttachHandle;

public class WfAttachHandle implements IAttachHandle {

    @Override
    public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
        String path = request.getParameter("path");
        if (path == null || path.trim().isEmpty()) {
            throw new KDException(new ErrorCode("parameter is illegal", "path"));
        }
        return dealPath(path);
    }
}
