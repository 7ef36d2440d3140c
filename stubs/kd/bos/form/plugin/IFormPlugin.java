// Stand-in for the platform's form plug-in: the events the form runtime fires on it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void setView(IFormView view);

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void click(EventObject evt) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }
}
