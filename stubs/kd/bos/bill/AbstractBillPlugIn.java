// Stand-in for the platform's bill form plug-in base.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
