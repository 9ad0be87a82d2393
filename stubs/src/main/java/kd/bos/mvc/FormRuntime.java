// Host platform stand-in: the host's entry point: opens forms, lists and bills by id with their plug-ins (from metadata/<id>.json), loads print data through print plug-ins and runs conversions.
package kd.bos.mvc;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormRuntime {

    /** Opens a new form (new data). */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** Opens a stored bill by primary key. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return open(parameter, null);
    }

    /** Opens the list of an entity (its "listPlugins"). */
    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) open(parameter, null);
    }

    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens the form of the parameter as a child of parent (may be null): a ListView for a ListShowParameter. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        String id = metaId(parameter);
        JSONObject meta = metaJson(id);
        FormView view = parameter instanceof ListShowParameter ? new ListView(parameter, id, meta, parent) : new FormView(parameter, id, meta, parent);
        view.start();
        return view;
    }

    /** The metadata id of a show parameter: a list's bill form id unless its form id has metadata of its own. */
    public static String metaId(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            String billFormId = ((ListShowParameter) parameter).getBillFormId();
            if (billFormId != null && metaJson(parameter.getFormId()) == null) {
                return billFormId;
            }
        }
        return parameter.getFormId();
    }

    public static JSONObject metaJson(String id) {
        return id == null ? null : EntityMetadataCache.getMetaJson(id);
    }

    /** Print data load: the form's "printPlugins" fill the custom data source dsName for the printed bill pk. */
    public static List<DataRowSet> loadPrintData(String formId, Object pk, String dsName, List<String> queryFields) {
        DataRowSet mainRow = new DataRowSet();
        mainRow.put("id", new Field(pk));
        CustomDataLoadEvent evt = new CustomDataLoadEvent(new CustomDataSource(dsName, queryFields, mainRow));
        JSONArray names = metaJson(formId).getJSONArray("printPlugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            ((AbstractPrintPlugin) newInstance(names.getString(i))).loadCustomData(evt);
        }
        return evt.getCustomDataRows();
    }

    /** Convert: loads the rule's source bills, makes one target each from the rule's field map with one row per entry, then runs the rule's plug-ins. */
    public static DynamicObject[] convert(String ruleId, Object... sourcePks) {
        JSONObject rule = metaJson("botp/" + ruleId);
        MainEntityType target = EntityMetadataCache.getDataEntityType(rule.getString("target"));
        DynamicObject[] sources = BusinessDataServiceHelper.load(sourcePks, EntityMetadataCache.getDataEntityType(rule.getString("source")));
        JSONObject fieldMap = rule.getJSONObject("fieldMap");
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        DynamicObject[] bills = new DynamicObject[sources.length];
        for (int i = 0; i < sources.length; i++) {
            bills[i] = new DynamicObject(target);
            for (String field : fieldMap.keySet()) {
                bills[i].set(field, sources[i].get(fieldMap.getString(field)));
            }
            for (Object entry : rule.getJSONArray("entries")) {
                bills[i].getDynamicObjectCollection((String) entry).addNew();
            }
            set.add(target.getName(), new ExtendedDataEntity(bills[i]));
        }
        for (Object className : rule.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) newInstance((String) className);
            plugIn.setTgtMainType(target);
            plugIn.afterConvert(new AfterConvertEventArgs(set));
        }
        return bills;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
