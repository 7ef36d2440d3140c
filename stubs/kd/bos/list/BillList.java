// Stand-in for the platform's list control: the rows a person has selected, by primary key.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** Host: a person selects these rows. */
    public void select(Object... pkValues) {
        selectedRows.clear();
        selectedRows.addAll(Arrays.asList(pkValues));
        update("selectedRows", new ArrayList<>(selectedRows));
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        select();
    }
}
