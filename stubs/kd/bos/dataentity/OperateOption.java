// Stand-in for the platform's operation options (named variables passed to an operation; none is read here).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
