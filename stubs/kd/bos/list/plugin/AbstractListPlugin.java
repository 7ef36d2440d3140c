// Stand-in for the platform's list form plug-in base.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
}
