// Stand-in for the platform's list view.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void clearSelection();

    void refresh();
}
