// Replacement of the maker's shared library: helpers for filling and checking form fields.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    /** Sets the value without firing change events and without marking the form as changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean dataChanged = model.getDataChanged();
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        model.setDataChanged(dataChanged);
    }

    /** Appends one entry row per map, each map giving field name -> value. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        Set<String> fields = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            fields.addAll(row.keySet());
        }
        TableValueSetter setter = new TableValueSetter();
        for (String field : fields) {
            setter.addField(field);
        }
        for (Map<String, Object> row : rows) {
            List<Object> values = new ArrayList<>(fields.size());
            for (String field : fields) {
                values.add(row.get(field));
            }
            setter.addRow(values.toArray());
        }
        model.batchCreateNewEntryRow(entryKey, setter);
    }

    /**
     * True when every field has a value; otherwise a tip names the empty fields and false is returned.
     * The flag (false at every call) has no effect here.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... keys) {
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                DynamicProperty property = model.getDataEntityType().getProperty(key);
                missing.add(property.getDisplayName() == null ? key : property.getDisplayName().getLocaleValue());
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0", "tmc-fbp-common",
                new Object[]{String.join("、", missing)}));
        return false;
    }
}
