// Stand-in for the platform's list view: a form view whose list control "billlistap" shows the entity's rows.
package kd.bos.list;

import java.util.ArrayList;

import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    private static final String LIST_KEY = "billlistap";

    @Override
    public void clearSelection() {
        ((BillList) getControl(LIST_KEY)).clearSelection();
    }

    @Override
    public void refresh() {
        render(); // takes the rows as they are now
        act(LIST_KEY, "refresh", true);
    }

    /** A list shows the entity's rows as they are now. */
    @Override
    public String render() {
        getControl(LIST_KEY).getMeta().put("rows", new ArrayList<>(BusinessDataServiceHelper.table(getEntityId()).values()));
        return super.render();
    }
}
