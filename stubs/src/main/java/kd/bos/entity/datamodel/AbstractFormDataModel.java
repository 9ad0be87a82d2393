// Host platform stand-in: the data model over one DynamicObject of the form's entity; setValue converts by field kind and fires propertyChanged outside beginInit/endInit.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean initializing;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Consumer<PropertyChangedArgs> propertyChangedListener;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void setPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        this.propertyChangedListener = listener;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public Object getValue(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return dataEntity.get(name);
        }
        int row = getEntryCurrentRowIndex(entry);
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(name) : null;
    }

    public Object getValue(String name, int rowIndex) {
        String entry = rowEntryOf(name);
        return entry == null ? dataEntity.get(name) : getEntryEntity(entry).get(rowIndex).get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    public void setValue(String name, Object value, int rowIndex) {
        String entry = rowIndex < 0 ? entryOf(name) : rowEntryOf(name);
        DynamicObject target = dataEntity;
        int row = 0;
        if (entry != null) {
            row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
            target = getEntryEntity(entry).get(row);
        }
        Object oldValue = target.get(name);
        Object newValue;
        if ("mulref".equals(kind(name))) {
            DynamicObjectCollection items = target.getDynamicObjectCollection(name);
            oldValue = new ArrayList<>(items);
            items.clear();
            for (Object item : asList(value)) {
                items.addNew().set("fbasedataid", toRef(name, item));
            }
            newValue = items;
        } else {
            newValue = convert(name, value);
            if (same(oldValue, newValue)) {
                return;
            }
            target.set(name, newValue);
        }
        dataChanged = true;
        if (!initializing && propertyChangedListener != null) {
            ChangeData change = new ChangeData(target, row, oldValue, newValue);
            propertyChangedListener.accept(new PropertyChangedArgs(property(name), new ChangeData[]{change}));
        }
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, which always returns the same whole data
     * entity, unlike the platform, where the flag decides whether entry rows are included in the
     * returned data.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? 0 : row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.getFields().size(); i++) {
                String field = setter.getFields().get(i);
                row.set(field, convert(field, values[i]));
            }
        }
        dataChanged = true;
    }

    /** The property of a header or entry field (its kind and referenced entity), or null. */
    public DynamicProperty property(String name) {
        DynamicProperty header = type.getProperty(name);
        if (header != null) {
            return header;
        }
        String entry = entryOf(name);
        return entry == null ? null : type.getProperty(entry).getItemType().getProperty(name);
    }

    /** The entry key holding the field, or null for a header field. */
    public String entryOf(String name) {
        return type.getProperty(name) != null ? null : rowEntryOf(name);
    }

    /** The entry key holding the field (entries win over a header field of the same name, for row-indexed calls), or null. */
    private String rowEntryOf(String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(name) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** The field's kind (text, combo, decimal, integer, long, boolean, date, ref, mulref), or "". */
    public String kind(String name) {
        DynamicProperty p = property(name);
        return p == null ? "" : p.getKind();
    }

    private Object convert(String name, Object value) {
        switch (kind(name)) {
            case "text":
            case "combo":
                return value == null ? "" : value.toString();
            case "decimal":
                return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "integer":
                return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "long":
                return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "boolean":
                return value == null ? Boolean.FALSE : value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
                return value instanceof String ? parseDate((String) value) : value;
            case "ref":
                return toRef(name, value);
            default:
                return value;
        }
    }

    private Object toRef(String name, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object pk = value;
        if (value instanceof Number) {
            pk = ((Number) value).longValue();
        } else if (value.toString().matches("-?\\d+")) {
            pk = Long.valueOf(value.toString());
        }
        return BusinessDataServiceHelper.loadSingle(pk, property(name).getRefEntity());
    }

    private static Date parseDate(String text) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<?> asList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }
}
