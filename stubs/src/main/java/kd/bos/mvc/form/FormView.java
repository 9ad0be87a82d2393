// Host platform stand-in: the view of an open form. Runs the plug-ins' hooks, records everything they do to the view, and offers the host's part of user actions (click, toolbar item, F7 pick, confirm answer, child close, client call-back, user close).
package kd.bos.mvc.form;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView, IClientViewProxy {

    /** A notification or message shown: type tip, success, error or message. */
    public static class Notice {
        public final String type;
        public final String text;

        Notice(String type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return type + ": " + text;
        }
    }

    /** A confirm box shown, with the listener its answer goes to. */
    public static class Confirm {
        public final String message;
        public final ConfirmCallBackListener listener;

        Confirm(String message, ConfirmCallBackListener listener) {
            this.message = message;
            this.listener = listener;
        }
    }

    /** An operation invoked: cancelled by a plug-in (with its message) or run with its result. */
    public static class Operation {
        public final String key;
        public boolean cancelled;
        public String cancelMessage;
        public OperationResult result;

        Operation(String key) {
            this.key = key;
        }
    }

    protected final FormShowParameter showParameter;
    protected final String formId;
    protected final JSONObject meta;
    private final FormView parent;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };

    private final List<Notice> notifications = new ArrayList<>();
    private final List<Notice> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<Operation> operations = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> childViews = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<Map.Entry<String, Map<String, Object>>> clientActions = new ArrayList<>();
    private int clientActionsRun;
    private final List<IFormView> sentFormActions = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter showParameter, String formId, JSONObject meta, FormView parent) {
        this.showParameter = showParameter;
        this.formId = formId;
        this.meta = meta;
        this.parent = parent;
    }

    /** Builds model and plug-ins from the metadata and runs the opening hooks. */
    public void start() {
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (showParameter.getStatus() == null) {
            showParameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        if (meta != null) {
            model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(formId)) {
            };
            model.setDataEntity(pk == null ? new DynamicObject(model.getDataEntityType()) : BusinessDataServiceHelper.loadSingle(pk, formId));
            model.setPropertyChangedListener(args -> {
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.propertyChanged(args);
                }
            });
            JSONArray names = meta.getJSONArray(pluginsKey());
            for (int i = 0; names != null && i < names.size(); i++) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) FormRuntime.newInstance(names.getString(i));
                plugin.setView(this);
                plugins.add(plugin);
            }
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(e);
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (pk == null) {
                plugin.afterCreateNewData(e);
            } else {
                plugin.afterLoadData(e);
            }
        }
        if (model != null) {
            model.setDataChanged(false);
        }
        bindData(e);
    }

    protected String pluginsKey() {
        return "plugins";
    }

    protected void bindData(EventObject e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
    }

    // ---- IFormView ----

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        JSONObject types = meta == null ? null : meta.getJSONObject("controls");
        String type = types == null ? null : types.getString(key);
        if (type == null) {
            String kind = model == null ? null : model.kind(key);
            type = "ref".equals(kind) || "mulref".equals(kind) ? "BasedataEdit" : "combo".equals(kind) ? "ComboEdit" : "text".equals(kind) ? "TextEdit" : "Control";
        }
        switch (type) {
            case "BillList":
                return new BillList();
            case "EntryGrid":
                return new EntryGrid();
            case "Tab":
                return new Tab();
            case "Wizard":
                return new Wizard();
            case "IFrame":
                return new IFrame();
            case "Image":
                return new Image();
            case "Label":
                return new Label();
            case "BasedataEdit":
                return new BasedataEdit();
            case "ComboEdit":
                return new ComboEdit();
            case "TextEdit":
                return new TextEdit();
            default:
                return new Control();
        }
    }

    /**
     * Only the key is recorded; unlike the platform, no value is pushed to the client, so callers
     * check getUpdatedViews instead.
     */
    public void updateView(String key) {
        updatedViews.add(key);
    }

    public void updateView(String key, int rowIndex) {
        updatedViews.add(key + "#" + rowIndex);
    }

    /**
     * Nothing is shown and the options are ignored; unlike the platform's box with its buttons,
     * the answer arrives only when answerConfirm is called.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener));
    }

    /**
     * The detail and the confirm type are dropped as well; only the message and the listener are
     * kept.
     */
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener));
    }

    public void showMessage(String message) {
        messages.add(new Notice("message", message));
    }

    /**
     * The message type is not kept, so every entry is recorded as "message"; a non-null detail is
     * joined after a line break.
     */
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(new Notice("message", detail == null ? message : message + "\n" + detail));
    }

    public void showTipNotification(String message) {
        notifications.add(new Notice("tip", message));
    }

    public void showSuccessNotification(String message) {
        notifications.add(new Notice("success", message));
    }

    /**
     * The display duration is ignored here.
     */
    public void showSuccessNotification(String message, int duration) {
        notifications.add(new Notice("success", message));
    }

    public void showErrorNotification(String message) {
        notifications.add(new Notice("error", message));
    }

    /** Shows the result's errors, one error notice each. */
    public void showOperationResult(OperationResult result) {
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            notifications.add(new Notice("error", info.getMessage()));
        }
    }

    /** Keeps the parameter; the form is opened as a child when its metadata exists. */
    public void showForm(FormShowParameter parameter) {
        // The platform opens the form in the client in any case; here a form without metadata is
        // only recorded, and one with metadata is started at once as a child, its plug-ins'
        // opening hooks running inside this call.
        shownForms.add(parameter);
        if (FormRuntime.metaJson(FormRuntime.metaId(parameter)) != null) {
            childViews.add(FormRuntime.open(parameter, this));
        }
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form; the parent's plug-in named in the CloseCallBack hears it with the returned data. */
    public void close() {
        // The parent's call-back runs synchronously inside this call, and nothing is sent to a
        // client to close a page.
        closed = true;
        if (parent != null) {
            parent.returnFromChild(showParameter, returnData);
        }
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs an operation as a toolbar button does: beforeDoOperation (cancel stops), the operation, afterDoOperation. */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operationRows());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        Operation record = new Operation(operateKey);
        operations.add(record);
        if (before.isCancel()) {
            record.cancelled = true;
            record.cancelMessage = before.getCancelMessage();
            return null;
        }
        record.result = execute(operateKey, option, before.getListSelectedData());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, record.result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return record.result;
    }

    protected ListSelectedRowCollection operationRows() {
        return new ListSelectedRowCollection();
    }

    protected OperationResult execute(String operateKey, OperateOption option, ListSelectedRowCollection rows) {
        if (model == null || "refresh".equals(operateKey)) {
            if (model != null) {
                reload();
            }
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        return OperationServiceHelper.executeOperate(operateKey, formId, new DynamicObject[]{model.getDataEntity()}, option);
    }

    /** Reloads a stored bill from the database (a new bill is now opened for edit) and runs afterLoadData and afterBindData again. */
    private void reload() {
        Object pk = model.getDataEntity().getPkValue();
        if (meta.getString("table") == null || pk == null || Long.valueOf(0L).equals(pk)) {
            return;
        }
        model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, formId));
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterLoadData(e);
        }
        model.setDataChanged(false);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
    }

    /**
     * Visibility and enabled states are only stored per key, with row-scoped ones stored as
     * "key#row"; unlike the platform, nothing reaches a client.
     */
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    /**
     * The URL is only recorded; no download starts, as it would in the browser.
     */
    public void download(String url) {
        downloads.add(url);
    }

    /**
     * Only the last metadata given for each key is kept, and nothing is sent to the client.
     */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(this) ? serviceClass.cast(this) : null;
    }

    public IFormView getParentView() {
        return parent;
    }

    /**
     * The view is only recorded; its pending client actions are not delivered, as the platform
     * would deliver them.
     */
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view);
    }

    /**
     * Actions are only queued, not sent to a client; of these, only "addClientCallBack" entries
     * ever act, and only when runClientCallBacks drains the queue.
     */
    public void addAction(String name, Map<String, Object> param) {
        clientActions.add(new AbstractMap.SimpleEntry<>(name, param));
    }

    // ---- the host's part of user actions ----

    /** The user clicks a control: its click listeners hear it, with the control as source. */
    public void click(String key) {
        Control control = getControl(key);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
    }

    /** The user clicks a cell of an entry row: the row becomes current, then the click. */
    public void click(String key, int rowIndex) {
        model.setEntryCurrentRowIndex(model.entryOf(key), rowIndex);
        click(key);
    }

    /** The user clicks a toolbar item. */
    public void itemClick(String itemKey) {
        ItemClickEvent evt = new ItemClickEvent(getControl("toolbarap"), itemKey);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.itemClick(evt);
        }
    }

    /** The user picks rows (primary keys) in a field's F7 list: beforeF7Select listeners (cancel stops), the value is set, afterF7Select listeners. */
    public BeforeF7SelectEvent f7Select(String key, Object... pks) {
        BasedataEdit edit = getControl(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(model.property(key).getRefEntity());
        parameter.setLookUp(true);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, model.property(key), parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(before);
        }
        if (before.isCancel()) {
            return before;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        boolean multi = "mulref".equals(model.kind(key));
        model.setValue(key, multi ? pks : pks.length == 0 ? null : pks[0]);
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, rows);
        for (AfterF7SelectListener listener : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            listener.afterF7Select(after);
        }
        return before;
    }

    /** The user answers the last confirm shown (an OK button answers Yes). */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.get(confirms.size() - 1).listener;
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /** A child form opened with this parameter closed with the data: the CloseCallBack's plug-in hears it under its action id. */
    public void returnFromChild(FormShowParameter shown, Object data) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
        }
    }

    /** The client calls back under this name. */
    public void clientCallBack(String name) {
        ClientCallBackEvent evt = new ClientCallBackEvent(this, name);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.clientCallBack(evt);
        }
    }

    /** The client runs the queued addClientCallBack actions, each calling back under its name. */
    public void runClientCallBacks() {
        while (clientActionsRun < clientActions.size()) {
            Map.Entry<String, Map<String, Object>> action = clientActions.get(clientActionsRun++);
            if ("addClientCallBack".equals(action.getKey())) {
                clientCallBack((String) action.getValue().get("name"));
            }
        }
    }

    /** The user closes the form: beforeClosed; with unsaved changes a confirm is shown and the form stays open. */
    public boolean userClose() {
        // Nothing a plug-in sets on this event is read: cancelling it does not keep the form open,
        // unlike the platform, and any change flagged on the model still brings the confirm.
        BeforeClosedEvent evt = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(evt);
        }
        if (model != null && model.getDataChanged()) {
            confirms.add(new Confirm("Data changed: close without saving?", null));
            return false;
        }
        close();
        return true;
    }

    // ---- what the view recorded ----

    public String getFormId() {
        return formId;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public <T> T getPlugin(Class<T> type) {
        for (AbstractFormPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    public List<Notice> getNotifications() {
        return notifications;
    }

    public List<Notice> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<FormView> getChildViews() {
        return childViews;
    }

    /** Visibility set by plug-ins, null if never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Enabled state set by plug-ins, null if never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public Boolean getEnable(String key, int rowIndex) {
        return enabled.get(key + "#" + rowIndex);
    }

    /** Keys passed to updateView ("key" or "key#row"). */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public List<Map.Entry<String, Map<String, Object>>> getClientActions() {
        return clientActions;
    }

    public List<IFormView> getSentFormActions() {
        return sentFormActions;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
