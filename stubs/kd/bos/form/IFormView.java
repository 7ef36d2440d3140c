// Stand-in for the platform's form view: one open page with its model, page cache, controls and what it shows.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object returnData);

    void close();

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg, String icon, MessageTypes type);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void addControlClientCallBack(String key, String callBackId, int delay);

    void sendFormAction(IFormView view);

    List<Object> getActionResult();
}
