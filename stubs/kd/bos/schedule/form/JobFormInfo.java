// Stand-in for the platform's job progress form settings.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private final JobInfo jobInfo;
    private String caption;
    private boolean canStop;
    private CloseCallBack closeCallBack;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
