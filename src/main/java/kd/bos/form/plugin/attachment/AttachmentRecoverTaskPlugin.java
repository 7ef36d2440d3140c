/*
 * Runs as the scheduled job started by the recovery list. It reads the ids and files-only flag
 * from the job parameters and passes them to AttachmentRecoveryUtils.recover.
 */
package kd.bos.form.plugin.attachment;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.recover.AttachmentRecoveryUtils;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class AttachmentRecoverTaskPlugin extends AbstractTask {


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The keys must match those set in AttachmentRecoverListPlugin.dispatch; the ids are
        // copied into a new HashSet before recovery.
        List<Long> recoverIds = (List<Long>) params.get("recoverIds");
        boolean isOnlyFile = (boolean) params.get("isOnlyFile");
        AttachmentRecoveryUtils.recover(new HashSet<>(recoverIds), isOnlyFile);
    }
}
