// Stand-in for the platform's job progress form: runs the job at once, then fires its close callback.
package kd.bos.schedule.form;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    private static final Log log = LogFactory.getLog(JobForm.class);

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).newInstance();
            // The scheduler hands the params over as JSON, so a Set<Long> arrives as a list of numbers.
            Map<String, Object> params = JSON.parseObject(JSON.toJSONString(jobInfo.getParams()));
            task.execute(RequestContext.get(), params);
        } catch (Exception e) {
            log.error("job " + jobInfo.getTaskClassname() + " failed", e);
        }
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        if (callBack == null || callBack.getPlugin() == null || proxy == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), null);
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (plugin.getClass() == callBack.getPlugin().getClass()) {
                plugin.closedCallBack(event);
            }
        }
    }
}
