// Host platform stand-in: an entry (child-row collection) property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name, LocaleString displayName, DynamicObjectType itemType) {
        super(name, "entry", null, displayName, itemType);
    }
}
