// Host platform stand-in: the main entity type of a form/bill, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** This entity and its entries, keyed by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
