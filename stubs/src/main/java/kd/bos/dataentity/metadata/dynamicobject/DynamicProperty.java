// Host platform stand-in: a field of an entity type, with its kind from metadata/<id>.json.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final LocaleString displayName;
    private final DynamicObjectType itemType;
    private Object defaultValue;

    /**
     * @param kind text, combo, decimal, integer, long, boolean, date, ref, mulref or entry
     * @param refEntity the referenced entity (ref, mulref)
     * @param itemType the row type (entry, mulref)
     */
    public DynamicProperty(String name, String kind, String refEntity, LocaleString displayName,
            DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = displayName;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** True for fields stored in a column of the owner's table. */
    public boolean isColumn() {
        return itemType == null;
    }

    /** The field's default value of a new data object ("default" in the metadata). */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object createDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "entry":
            case "mulref":
                return new DynamicObjectCollection(itemType);
            case "text":
            case "combo":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
