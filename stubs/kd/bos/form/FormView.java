// Stand-in for the platform's form runtime: an open page (model, page cache, controls, plug-ins) and what it shows.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.form.attachment.util.AttachmentConstant;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeImageUploadEvent;
import kd.bos.form.control.qrcode.QRCodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/*
 * Form metadata is read from forms/<formId>.json on the classpath, a JSON object:
 *   "plugins":  ["plug-in class name", ...]   instantiated by name, fired in this order
 *   "controls": {"key": "type", "key": {"type": "type", "prop": value, ...}, ...}
 *               type: button, label, hyperlink, toolbar, qrcode, imagelist, attachmentpanel,
 *               attachmentedit, countdown, or a Control class name; the other props are the
 *               control's first metadata ("op": the operation a click on it runs; "entryKey": the
 *               entry grid an attachment field sits in, "tableName": that entry's table). Any other
 *               key asked for is a plain Control.
 *   "fields":   {"key": default value, ...}   a [] default makes an attachment field: ids set on it
 *               become rows {fbasedataid_id: id, fbasedataid: the bd_attachment row or null}
 *   "billNo":   the bill-number field, making the entity a bill            (optional)
 *   "view":     the view class, a FormView subclass (e.g. a list view)      (optional)
 * Opening fires setView, initialize, registerListener, afterCreateNewData, afterBindData on the
 * plug-ins; values set until then are the new data, later ones fire propertyChanged.
 */
public class FormView implements IFormView, IClientViewProxy {
    private static final Map<String, Class<?>> TYPES = new HashMap<>();
    static {
        for (Class<?> c : Arrays.asList(Button.class, Label.class, Hyperlink.class, Toolbar.class, QRCode.class,
                ImageList.class, AttachmentPanel.class, AttachmentEdit.class, CountDown.class, Control.class)) {
            TYPES.put(c.getSimpleName().toLowerCase(), c);
        }
    }

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final FormViewPluginProxy plugins = new FormViewPluginProxy();
    private final List<String> shown = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<Object> actions = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };
    private FormShowParameter parameter;
    private Model model;
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;

    /** Host: opens the form named by the parameter, as the platform does. */
    public static FormView open(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        try (InputStream in = FormView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No form metadata forms/" + formId + ".json");
            }
            JSONObject meta = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            String viewClass = meta.getString("view");
            FormView view = viewClass == null ? new FormView() : (FormView) Class.forName(viewClass).newInstance();
            view.init(parameter, meta);
            return view;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open form " + formId, e);
        }
    }

    private void init(FormShowParameter parameter, JSONObject meta) throws ReflectiveOperationException {
        this.parameter = parameter;
        String billNo = meta.getString("billNo");
        String formId = parameter.getFormId();
        model = new Model(new DynamicObject(billNo == null ? new MainEntityType(formId) : new BillEntityType(formId, billNo)));
        JSONObject fields = meta.getJSONObject("fields");
        for (Map.Entry<String, Object> field : fields == null ? Collections.<String, Object>emptyMap().entrySet() : fields.entrySet()) {
            if (field.getValue() instanceof List) {
                model.attachmentFields.add(field.getKey());
            }
            model.setValue(field.getKey(), field.getValue());
        }
        // a parameter form opens with its saved public parameters
        SystemParamServiceHelper.ParameterReader.load(formId).forEach(model::setValue);
        JSONObject ctls = meta.getJSONObject("controls");
        for (Map.Entry<String, Object> c : ctls == null ? Collections.<String, Object>emptyMap().entrySet() : ctls.entrySet()) {
            JSONObject spec = c.getValue() instanceof JSONObject ? (JSONObject) c.getValue() : new JSONObject();
            String type = c.getValue() instanceof String ? (String) c.getValue() : spec.getString("type");
            Class<?> cls = TYPES.containsKey(type) ? TYPES.get(type) : Class.forName(type);
            Control control = (Control) cls.newInstance();
            control.setView(this, c.getKey());
            control.getMeta().putAll(spec);
            control.getMeta().remove("type");
            controls.put(c.getKey(), control);
        }
        SessionManager.getCurrent().put(this);
        List<String> names = meta.getJSONArray("plugins") == null ? Collections.<String>emptyList()
                : meta.getJSONArray("plugins").toJavaList(String.class);
        for (String name : names) {
            IFormPlugin plugin = (IFormPlugin) Class.forName(name).newInstance();
            plugin.setView(this);
            plugins.getPlugIns().add(plugin);
        }
        EventObject e = new EventObject(this);
        plugins().forEach(IFormPlugin::initialize);
        plugins().forEach(p -> p.registerListener(e));
        plugins().forEach(p -> p.afterCreateNewData(e));
        plugins().forEach(p -> p.afterBindData(e));
        model.fire = true;
    }

    private List<IFormPlugin> plugins() {
        return new ArrayList<>(plugins.getPlugIns());
    }

    /** Records an action for the page's client (what getActionResult answers). */
    public void act(String key, String name, Object value) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("key", key);
        action.put(name, value);
        actions.add(action);
    }

    private void show(String kind, String msg) {
        shown.add(kind + ": " + msg);
    }

    /** Host: a click on a control, then the operation it names ("op"), if any; on a QR code it asks for a new url, on a countdown it runs out. */
    public void click(String key) {
        click(key, 0);
    }

    /** Host: as click(key), on entry row r: on an entry grid's attachment field it opens the row's attachments. */
    public void click(String key, int r) {
        Control c = getControl(key);
        if (c instanceof AttachmentEdit && ((AttachmentEdit) c).isAnyEntryGridField()) {
            editEntryAttachments((AttachmentEdit) c, r);
            return;
        }
        c.fire(c instanceof QRCode ? new QRCodeEvent(c) : c instanceof CountDown ? new CountDownEvent(c) : new EventObject(c));
        Object op = c.getMeta().get("op");
        if (op != null) {
            invokeOperation(op.toString());
        }
    }

    /** Host: runs an operation; false when a plug-in cancelled it (its message is shown). */
    public boolean invokeOperation(String operateKey) {
        AbstractOperate op = new AbstractOperate(operateKey) {
        };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugins().forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            if (StringUtils.isNotBlank(before.getCancelMessage())) {
                show("error", before.getCancelMessage());
            }
            return false;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey);
        plugins().forEach(p -> p.afterDoOperation(after));
        return true;
    }

    /**
     * Host: saves a parameter form as its save button does: runs "donothing"; unless a plug-in cancels, the
     * model's values become the form's public parameters.
     */
    public boolean saveParameters() {
        if (!invokeOperation("donothing")) {
            return false;
        }
        Map<String, Object> values = new HashMap<>();
        model.keys.forEach(k -> values.put(k, model.getValue(k)));
        SystemParamServiceHelper.savePublicParameter(parameter.getFormId(), values);
        return true;
    }

    /** Host: uploads files to an attachment control or image list; answers the files its listeners let through. */
    public List<Map<String, Object>> upload(String key, List<Map<String, Object>> files) {
        return upload(key, files, f -> {
        });
    }

    /** Host: as upload, and store keeps each accepted file (e.g. sets its "url") before the control shows it. */
    public List<Map<String, Object>> upload(String key, List<Map<String, Object>> files, Consumer<Map<String, Object>> store) {
        Control c = getControl(key);
        List<Map<String, Object>> accepted = new ArrayList<>(files);
        if (c instanceof ImageList) {
            c.fire(new BeforeImageUploadEvent(c));
            accepted.forEach(store);
            return accepted;
        }
        BeforeAttachmentUploadEvent e = new BeforeAttachmentUploadEvent(c, accepted);
        c.fire(e);
        if (e.isCancel()) {
            accepted.removeAll(e.getCancelAttachments());
            if (StringUtils.isNotBlank(e.getMsg())) {
                show("tip", e.getMsg());
            }
        }
        accepted.forEach(store);
        keep(c, accepted);
        return accepted;
    }

    /** The files join the control: a panel lists them, an attachment field gets temporary bd_attachment rows. */
    private void keep(Control c, List<Map<String, Object>> files) {
        if (c instanceof AttachmentPanel) {
            List<Map<String, Object>> data = ((AttachmentPanel) c).getAttachmentData();
            data.addAll(files);
            pageCache.put(AttachmentPanel.CACHE_KEY + pageId, JSON.toJSONString(data));
        } else if (c instanceof AttachmentEdit) {
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) model.getValue(c.getKey())).forEach(r -> ids.add(r.get("fbasedataid_id")));
            for (Map<String, Object> file : files) {
                DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
                file.forEach(att::set);
                att.set("status", "B");
                att.set("tempfile", true); // until the page's bill keeps it
                att.set("pageid", pageId);
                ids.add(SaveServiceHelper.save(new DynamicObject[] { att })[0].getPkValue());
            }
            model.setValue(c.getKey(), ids);
        }
    }

    /**
     * The entry grid's attachment field, as the platform's grid does it: opens bos_entryattach_upload for row r (the
     * entry gets a row when it has none); when it closes, the returned ids go into that row's field.
     */
    private void editEntryAttachments(AttachmentEdit field, int r) {
        DynamicObjectCollection entry = model.getEntryEntity(field.getEntryKey());
        if (entry.isEmpty()) {
            entry.add(new DynamicObject(entry.getDynamicObjectType()));
        }
        DynamicObject row = entry.get(r);
        Map<String, Object> meta = field.getMeta();
        Map<String, Object> cus = new HashMap<>();
        cus.put("r", r);
        cus.put("k", field.getKey());
        cus.put("v", row.get(field.getKey()) == null ? new ArrayList<>() : row.get(field.getKey()));
        cus.put("l", Boolean.FALSE.equals(enabled.get(field.getKey())));
        cus.put("tempAttPageId", pageId);
        cus.put("entityNum", getEntityId());
        cus.put("tableName", meta.get("tableName"));
        cus.put("billentrypkid", row.getPkValue());
        cus.put("maxAtmCount", meta.getOrDefault("maxatmcount", 0));
        cus.put("maxAtmSize", meta.getOrDefault("maxatmsize", 0));
        cus.put("extendName", meta.get("extendName"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_entryattach_upload");
        p.setCustomParams(cus);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                Map<?, ?> back = (Map<?, ?>) e.getReturnData();
                entry.get((Integer) back.get("r")).set((String) back.get("k"), back.get("data"));
            }
        }, field.getKey()));
        showForm(p);
    }

    /** Host: answers the open confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /** Host: the forms this view opened, in order. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    /**
     * Host: the mobile-upload button of an attachment panel or field, as the platform's controls do it: where the
     * control allows mobile upload, marks the control in the page cache and opens the QR code form as a child.
     */
    public FormView mobileUpload(String key) {
        Control c = getControl(key);
        boolean field = c instanceof AttachmentEdit;
        if (!field && !(c instanceof AttachmentPanel) || Boolean.FALSE.equals(c.getMeta().get("allowMobUpload"))) {
            show("tip", "no mobile upload on " + key);
            return null;
        }
        pageCache.put("redis_key_upload_source", (field ? FieldType.AttachmentEdit
                : FieldType.AttachmentPanel).getValue());
        pageCache.put("redis_key_mobile_upload_control_key", key);
        if (field) { // the field's row (0 outside an entry grid) and its parent row (-1: none)
            pageCache.put(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_ROW, "0");
            pageCache.put(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_PARENT_ROW, "-1");
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_mobile_upload_qrcode");
        p.getOpenStyle().setShowType(ShowType.Modal);
        showForm(p);
        return shownForms.get(shownForms.size() - 1);
    }

    /** What a person would see on this page, as text. */
    public String render() {
        StringBuilder sb = new StringBuilder(parameter.getFormId()).append(" [").append(pageId).append(']');
        sb.append(closed ? " closed" : "").append("\n  data: ").append(model.data).append('\n');
        for (String s : shown) {
            sb.append("  ").append(s).append('\n');
        }
        Set<String> keys = new TreeSet<>(controls.keySet());
        keys.addAll(visible.keySet());
        keys.addAll(enabled.keySet());
        for (String key : keys) {
            Control c = controls.get(key);
            sb.append("  #").append(key).append(c == null ? "" : " " + c.getClass().getSimpleName());
            sb.append(visible.containsKey(key) ? " visible=" + visible.get(key) : "");
            sb.append(enabled.containsKey(key) ? " enabled=" + enabled.get(key) : "");
            sb.append(c == null || c.getMeta().isEmpty() ? "" : " " + c.getMeta());
            sb.append(c instanceof AttachmentPanel ? " files=" + ((AttachmentPanel) c).getAttachmentData() : "").append('\n');
        }
        return sb.append("  client: ").append(JSON.toJSONString(actions)).append('\n').toString();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control c = new Control();
            c.setView(this, k);
            return c;
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == FormViewPluginProxy.class) {
            return (T) plugins;
        }
        return type.isInstance(this) ? (T) this : null;
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public void showForm(FormShowParameter p) {
        if (p.getParentPageId() == null) {
            p.setParentPageId(pageId);
        }
        act(p.getFormId(), "showForm", p.getOpenStyle().getShowType());
        shownForms.add(open(p));
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins().forEach(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(pageId);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        show("error", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        show("success", msg);
    }

    @Override
    public void showMessage(String msg, String icon, MessageTypes type) {
        show("message", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        show("confirm " + options, msg);
        confirm = listener;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
            act(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
            act(key, "enable", enable);
        }
    }

    @Override
    public void updateView(String key) {
        act(key, "updateView", true);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        getControl(key).getMeta().putAll(meta);
        act(key, "metadata", meta);
    }

    @Override
    public void addControlClientCallBack(String key, String callBackId, int delay) {
        act(key, "clientCallBack", callBackId);
        // an attachment control called back takes the files a phone pushed to the page, as the platform's does
        Control c = controls.get(key);
        String pushed = pageCache.get(AttachmentConstant.CACHE_KEY_SYNC_ATTACH);
        if ("callBack".equals(callBackId) && pushed != null && (c instanceof AttachmentPanel || c instanceof AttachmentEdit)) {
            pageCache.remove(AttachmentConstant.CACHE_KEY_SYNC_ATTACH);
            keep(c, JSON.parseObject(pushed, new TypeReference<List<Map<String, Object>>>() {
            }));
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        act(view.getPageId(), "sendFormAction", true);
    }

    @Override
    public List<Object> getActionResult() {
        return actions;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        act(key, methodName, args);
    }

    /** The model: the form's data row; attachment fields hold rows of bd_attachment references. */
    private class Model implements IDataModel {
        private final DynamicObject data;
        private final Set<String> attachmentFields = new HashSet<>();
        private final Set<String> keys = new HashSet<>();
        private boolean fire;

        Model(DynamicObject data) {
            this.data = data;
        }

        @Override
        public Object getValue(String key) {
            return data.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            Object old = data.get(key);
            Object now = attachmentFields.contains(key) ? rows(key, value) : value;
            data.set(key, now);
            keys.add(key);
            if (fire && !Objects.equals(old, now)) {
                PropertyChangedArgs args = new PropertyChangedArgs(key, new ChangeData(old, now));
                for (IFormPlugin p : plugins()) {
                    if (p instanceof IDataModelChangeListener) {
                        ((IDataModelChangeListener) p).propertyChanged(args);
                    }
                }
            }
        }

        private DynamicObjectCollection rows(String key, Object value) {
            if (value instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) value;
            }
            Collection<?> ids = value == null ? Collections.emptyList()
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object id : ids) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(key));
                row.set("fbasedataid_id", id);
                row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, "bd_attachment"));
                rows.add(row);
            }
            return rows;
        }

        @Override
        public MainEntityType getDataEntityType() {
            return (MainEntityType) data.getDataEntityType();
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryKey) {
            return data.getDynamicObjectCollection(entryKey);
        }
    }
}
