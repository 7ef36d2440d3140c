// Stand-in for the platform's scheduler job description.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String id;
    private String number;
    private String name;
    private String appId;
    private JobType jobType;
    private long runByUserId;
    private Lang runByLang;
    private String taskClassname;
    private Map<String, Object> params;

    public void setId(String id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
