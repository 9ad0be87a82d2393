// Host platform stand-in: entity metadata read from metadata/<id>.json on the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {
    private static final JSONObject ABSENT = new JSONObject();
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The raw metadata file (fields kept in file order), or null when there is none. */
    public static JSONObject getMetaJson(String id) {
        if (id == null) {
            return null;
        }
        JSONObject json = JSONS.computeIfAbsent(id, EntityMetadataCache::read);
        return json == ABSENT ? null : json;
    }

    private static JSONObject read(String id) {
        String path = "metadata/" + id + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(path);
        if (in == null) {
            in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path);
        }
        if (in == null) {
            return ABSENT;
        }
        try (InputStream s = in) {
            return JSON.parseObject(new String(s.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** The entity type of a metadata file, or null when there is none. */
    public static MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id == null ? "" : id);
        if (type != null) {
            return type;
        }
        JSONObject json = getMetaJson(id);
        if (json == null) {
            return null;
        }
        type = new MainEntityType(id);
        String table = json.getString("table");
        type.setAlias(table);
        addFields(type, json.getJSONObject("fields"), table);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(key);
                EntityType entryType = new EntityType(key);
                String entryTable = table == null ? null : table + "_" + key;
                entryType.setAlias(entryTable);
                entryType.addProperty(new DynamicProperty("seq", "integer", null, null, null));
                addFields(entryType, entry.getJSONObject("fields"), entryTable);
                type.addProperty(new EntryProp(key, text(entry), entryType));
                type.getAllEntities().put(key, entryType);
            }
        }
        TYPES.put(id, type);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String table) {
        type.addProperty(new DynamicProperty("id", "long", null, null, null));
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            JSONObject field = fields.getJSONObject(name);
            String kind = field.getString("type");
            String ref = field.getString("entity");
            DynamicObjectType itemType = null;
            if ("mulref".equals(kind)) {
                itemType = new DynamicObjectType(name);
                itemType.setAlias(table == null ? null : table + "_" + name);
                itemType.addProperty(new DynamicProperty("fbasedataid", "ref", ref, null, null));
            } else if (kind == null || !kind.matches("text|combo|decimal|integer|long|boolean|date|ref")) {
                kind = "text";
            }
            DynamicProperty property = new DynamicProperty(name, kind, ref, text(field), itemType);
            property.setDefaultValue(field.get("default"));
            type.addProperty(property);
        }
    }

    private static LocaleString text(JSONObject json) {
        String name = json.getString("name");
        return name == null ? null : new LocaleString(name);
    }
}
