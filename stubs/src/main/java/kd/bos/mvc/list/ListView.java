// Host platform stand-in: the view of an open list. Runs the list hooks (filterContainerInit, beforeCreateListColumns, setFilter), loads the rows of the list entity narrowed by the common filters, and offers the list's user actions (select/focus rows, hyperlink, show bill, return the lookup selection).
package kd.bos.mvc.list;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final String entityId;
    private final JSONObject entityMeta;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<IListColumn> listColumns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private int refreshCount;

    public ListView(FormShowParameter showParameter, String formId, JSONObject meta, FormView parent) {
        super(showParameter, formId, meta, parent);
        String entity = meta == null ? null : meta.getString("entity");
        this.entityId = entity == null ? formId : entity;
        this.entityMeta = FormRuntime.metaJson(entityId);
    }

    @Override
    protected String pluginsKey() {
        return "listPlugins";
    }

    @Override
    protected void bindData(EventObject e) {
        JSONArray names = meta == null ? null : meta.getJSONArray("filterColumns");
        JSONObject defaults = meta == null ? null : meta.getJSONObject("filterDefaults");
        for (int i = 0; names != null && i < names.size(); i++) {
            filterColumns.add(new CommonFilterColumn(names.getString(i)));
            filterColumns.get(i).setDefaultValue(defaults == null ? null : defaults.getString(names.getString(i)));
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(filterColumns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(filterArgs);
        }
        for (FilterColumn column : filterColumns) {
            List<Object> values = column instanceof CommonFilterColumn ? ((CommonFilterColumn) column).getDefaultValues() : Collections.emptyList();
            if (values.isEmpty() && column.getDefaultValue() != null) {
                values = Collections.singletonList(column.getDefaultValue());
            }
            controlFilters.setFilter(column.getFieldName(), values);
        }
        JSONObject fields = entityMeta == null ? null : entityMeta.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                listColumns.add(new ListColumn(field));
            }
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(columnArgs);
        }
        loadRows();
        super.bindData(e);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    /** setFilter with the show parameter's and the common filters, then the rows of the list entity. */
    private void loadRows() {
        List<QFilter> filters = new ArrayList<>();
        ListFilterParameter filterParameter = ((ListShowParameter) showParameter).getListFilterParameter();
        if (filterParameter.getFilter() != null) {
            filters.add(filterParameter.getFilter());
        }
        filters.addAll(filterParameter.getQFilters());
        for (FilterColumn column : filterColumns) {
            QFilter filter = commonFilter(column.getFieldName(), controlFilters.getFilter(column.getFieldName()));
            if (filter != null) {
                filters.add(filter);
            }
        }
        SetFilterEvent evt = new SetFilterEvent(this, filters);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(evt);
        }
        if (entityMeta == null || entityMeta.getString("table") == null) {
            return;
        }
        StringBuilder select = new StringBuilder("id");
        JSONObject fields = entityMeta.getJSONObject("fields");
        for (String field : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            if (!"mulref".equals(fields.getJSONObject(field).getString("type"))) {
                select.append(',').append(field);
            }
        }
        // A list form's "listEntry": one row per row of that entry, selected rows carry its pk.
        String listEntry = meta.getString("listEntry");
        if (listEntry != null) {
            select.append(',').append(listEntry).append(".id");
        }
        rows = QueryServiceHelper.query(entityId, select.toString(), filters.toArray(new QFilter[0]));
    }

    /**
     * A common filter column's values as a filter on its field: ids of a referenced entity `in`, a two-value
     * date range from the first day through the end of the second. Named date options (lastweek, ...) stay unapplied.
     */
    private QFilter commonFilter(String fieldName, List<Object> values) {
        List<Object> given = new ArrayList<>(values);
        given.removeIf(value -> value == null || "".equals(value));
        String field = fieldName.split("\\.")[0];
        JSONObject fields = entityMeta == null ? null : entityMeta.getJSONObject("fields");
        String type = fields == null || !fields.containsKey(field) ? null : fields.getJSONObject(field).getString("type");
        if (given.isEmpty() || type == null) {
            return null;
        }
        if ("date".equals(type)) {
            return given.size() != 2 ? null
                    : new QFilter(field, ">=", day(given.get(0), 0)).and(new QFilter(field, "<", day(given.get(1), 1)));
        }
        return new QFilter("ref".equals(type) ? field + ".id" : field, "in", given);
    }

    private static Date day(Object value, int plusDays) {
        return Date.from(LocalDate.parse(value.toString()).plusDays(plusDays).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected OperationResult execute(String operateKey, OperateOption option, ListSelectedRowCollection selected) {
        if ("refresh".equals(operateKey)) {
            refresh();
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityId, selected.getPrimaryKeyValues(), option);
        if ("delete".equals(operateKey)) {
            refresh();
        }
        return result;
    }

    /** Reloads the rows (setFilter again). */
    public void refresh() {
        refreshCount++;
        loadRows();
    }

    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    public String getEntityId() {
        return entityId;
    }

    public String getBillFormId() {
        String billFormId = ((ListShowParameter) showParameter).getBillFormId();
        return billFormId == null ? entityId : billFormId;
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    protected kd.bos.form.control.Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.createControl(key);
    }

    // ---- the host's part of user actions ----

    /** The list row at this index as a selected row (primary key, number). */
    public ListSelectedRow rowInfo(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow info = new ListSelectedRow(row.getPkValue());
        JSONObject fields = entityMeta.getJSONObject("fields");
        String numberField = fields != null && fields.containsKey("billno") ? "billno" : "number";
        if (fields != null && fields.containsKey(numberField)) {
            info.setNumber(row.getString(numberField));
        }
        if (meta.getString("listEntry") != null) {
            info.setEntryPrimaryKeyValue(row.get(meta.getString("listEntry") + ".id"));
        }
        return info;
    }

    /** The user selects these rows; the first one gets the focus. */
    public void selectRows(int... indexes) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int index : indexes) {
            selected.add(rowInfo(index));
        }
        getBillList().setSelectedRows(selected);
        getBillList().setFocusRow(selected.isEmpty() ? null : selected.get(0));
    }

    /** The user puts the cursor on this row. */
    public void focusRow(int index) {
        getBillList().setFocusRow(rowInfo(index));
    }

    /** The user clicks a hyperlink cell: billListHyperLinkClick; unless cancelled the row's bill opens. */
    public void hyperLinkClick(String fieldName, int index) {
        focusRow(index);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getBillList(), fieldName));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            showBill(index);
        }
    }

    /** The user opens the row's bill: beforeShowBill, then the bill form is shown. */
    public void showBill(int index) {
        focusRow(index);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setPkId(getFocusRowPkId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, parameter);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeShowBill(evt);
        }
        showForm(parameter);
    }

    /** The user confirms the selection of a lookup list: the selected rows go back to the parent. */
    public void returnSelected() {
        returnDataToParent(getBillList().getSelectedRows());
        close();
    }

    // ---- what the list shows ----

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
