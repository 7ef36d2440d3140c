// Stand-in for the platform's selected rows of a list, kept as their primary key values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
