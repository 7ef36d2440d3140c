// Stand-in for the platform's multilingual business log record.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Both texts are resolved when set, the description through String.format; it has no getters.
 */
public class OpLogAppInfo {
    private String bizAppID;
    private String bizObjID;
    private String opKey;
    private String opName;
    private String opDesc;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName.loadKDString();
    }

    public void setOpDesc(MultiLangEnumBridge format, String... args) {
        this.opDesc = String.format(format.loadKDString(), (Object[]) args);
    }

    @Override
    public String toString() {
        return bizAppID + "/" + bizObjID + ": " + opKey + " " + opName + " - " + opDesc;
    }
}
