// Stand-in for the platform's form control: a keyed part of a page that keeps what it shows (its metadata) and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.BeforeImageUploadEvent;
import kd.bos.form.control.events.BeforeImageUploadListener;
import kd.bos.form.control.qrcode.QRCodeEvent;
import kd.bos.form.control.qrcode.QRCodeListener;
import kd.bos.form.plugin.IFormPlugin;

public class Control {
    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();
    private final Map<String, Object> meta = new LinkedHashMap<>();
    protected IFormView view;
    private String key;

    public void setView(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** What the control shows: its metadata, texts, urls and statuses. */
    public Map<String, Object> getMeta() {
        return meta;
    }

    public void addClickListener(IFormPlugin listener) {
        listen(EventObject.class, listener);
    }

    /** Item clicks are remembered; a clicked item runs its operation ("op" in the form metadata). */
    public void addItemClickListener(Object listener) {
        listen(Object.class, listener);
    }

    protected void listen(Class<?> eventType, Object listener) {
        listeners.computeIfAbsent(eventType, k -> new ArrayList<>()).add(listener);
    }

    /** Records a change of what the control shows, and sends it to the client. */
    protected void update(String name, Object value) {
        meta.put(name, value);
        if (view instanceof FormView) {
            ((FormView) view).act(key, name, value);
        }
    }

    /** Host: delivers an event to the listeners that asked for its kind; a plain EventObject is a click. */
    public void fire(EventObject e) {
        for (Object l : new ArrayList<>(listeners.getOrDefault(e.getClass(), Collections.emptyList()))) {
            if (e instanceof BeforeAttachmentUploadEvent) {
                ((BeforeAttachmentUploadListener) l).beforeAttachmentUpload((BeforeAttachmentUploadEvent) e);
            } else if (e instanceof BeforeImageUploadEvent) {
                ((BeforeImageUploadListener) l).beforeImageUpload((BeforeImageUploadEvent) e);
            } else if (e instanceof BeforeAttachmentRemoveEvent) {
                ((BeforeAttachmentRemoveListener) l).beforeAttachmentRemove((BeforeAttachmentRemoveEvent) e);
            } else if (e instanceof AttachmentDownLoadEvent) {
                ((AttachmentDownloadListener) l).attachmentAfterDownload((AttachmentDownLoadEvent) e);
            } else if (e instanceof AttachmentMarkEvent) {
                ((AttachmentMarkListener) l).mark((AttachmentMarkEvent) e);
            } else if (e instanceof QRCodeEvent) {
                ((QRCodeListener) l).getQrCodeUrl((QRCodeEvent) e);
            } else if (e instanceof CountDownEvent) {
                ((CountDownListener) l).onCountDownEnd((CountDownEvent) e);
            } else {
                ((IFormPlugin) l).click(e);
            }
        }
    }
}
