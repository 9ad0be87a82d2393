// Host platform stand-in: a query condition (property, operator, value) with nested and/or conditions.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * {@code and}/{@code or} add to this filter and return it; the SQL is
 * ((this AND n1) OR n2)..., see kd.bos.orm.ORM.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested conditions: direct ones, or with {@code all} every level. */
    public List<QFilterNest> getNests(boolean all) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (all) {
                list.addAll(nest.filter.getNests(true));
            }
        }
        return list;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("c", cp);
        json.put("v", encode(value));
        JSONArray list = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject n = new JSONObject();
            n.put("o", nest.op);
            n.put("f", nest.filter.toJson());
            list.add(n);
        }
        json.put("n", list);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"), decode(json.get("v")));
        for (Object o : json.getJSONArray("n")) {
            JSONObject n = (JSONObject) o;
            filter.nests.add(new QFilterNest(n.getString("o"), fromJson(n.getJSONObject("f"))));
        }
        return filter;
    }

    // Dates, longs and lists are tagged so that they come back as the same types.
    private static Object encode(Object v) {
        JSONObject tagged = new JSONObject();
        if (v instanceof Date) {
            tagged.put("D", ((Date) v).getTime());
        } else if (v instanceof Long) {
            tagged.put("L", v);
        } else if (v instanceof Collection || (v != null && v.getClass().isArray())) {
            JSONArray list = new JSONArray();
            for (Object item : toList(v)) {
                list.add(encode(item));
            }
            tagged.put("A", list);
        } else {
            return v;
        }
        return tagged;
    }

    private static Object decode(Object v) {
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject tagged = (JSONObject) v;
        if (tagged.containsKey("D")) {
            return new Date(tagged.getLongValue("D"));
        }
        if (tagged.containsKey("L")) {
            return tagged.getLong("L");
        }
        List<Object> list = new ArrayList<>();
        for (Object item : tagged.getJSONArray("A")) {
            list.add(decode(item));
        }
        return list;
    }

    /** A collection or array value as a list; any other value as a one-element list. */
    public static List<Object> toList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
