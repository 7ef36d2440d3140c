// Stand-in for the platform's holder of a view's plug-ins.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
