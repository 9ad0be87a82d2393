// Host platform stand-in: a DynamicObject (references, entries, multi-select rows) to JSON text and back.
package kd.bos.dataentity.serialization;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/** Text: one JSON object per data object, keyed by property name; references nested, collections as arrays. */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return JSON.toJSONString(toJson((DynamicObject) dataEntity), SerializerFeature.WriteDateUseDateFormat);
    }

    public Object deserializeFromString(String text, Object option) {
        return fromJson(JSON.parseObject(text), binder.getType());
    }

    private static JSONObject toJson(DynamicObject o) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toJson((DynamicObject) v);
            }
            json.put(p.getName(), v);
        }
        return json;
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (String key : json.keySet()) {
            DynamicProperty p = type.getProperty(key);
            Object v = json.get(key);
            if (p == null || v == null) {
                o.set(key, v);
                continue;
            }
            switch (p.getKind()) {
                case "entry":
                case "mulref":
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                    for (Object row : (JSONArray) v) {
                        rows.add(fromJson((JSONObject) row, p.getItemType()));
                    }
                    break;
                case "ref":
                    o.set(key, v instanceof JSONObject
                            ? fromJson((JSONObject) v, EntityMetadataCache.getDataEntityType(p.getRefEntity())) : v);
                    break;
                case "date":
                    o.set(key, (Date) TypeUtils.castToDate(v));
                    break;
                case "decimal":
                    o.set(key, TypeUtils.castToBigDecimal(v));
                    break;
                case "long":
                    o.set(key, TypeUtils.castToLong(v));
                    break;
                case "integer":
                    o.set(key, TypeUtils.castToInt(v));
                    break;
                case "boolean":
                    o.set(key, TypeUtils.castToBoolean(v));
                    break;
                default:
                    o.set(key, v.toString());
            }
        }
        return o;
    }
}
