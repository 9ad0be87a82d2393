// Host platform stand-in: the object-relational engine over the embedded database (tables from metadata, load, save, delete, query).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.SqlDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Table layout: header table = metadata "table", key fid, a column f+name per field (references hold the id);
 * entry table = table_entrykey (fid, fparentid, fseq, fields); multi-select table = owner table_field
 * (fpkid, fid = owner id, fbasedataid). Paths "ref.x", "entry.x" and "mulref.x" join the tables they name.
 */
public class ORM {
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static final Pattern TOKEN =
            Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][\\w.]*|\\d+(?:\\.\\d+)?|<>|!=|>=|<=|\\S");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else",
            "end", "and", "or", "not", "null", "is", "in", "like", "as", "between", "true", "false", "asc", "desc"));

    /** The persisted entity of an id (a list form's bound "entity" is followed); its tables exist afterwards. */
    public static MainEntityType entityType(String name) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(name);
        if (type == null) {
            throw new KDBizException("No metadata for entity " + name);
        }
        if (type.getAlias() == null) {
            String bound = EntityMetadataCache.getMetaJson(name).getString("entity");
            if (bound == null) {
                throw new KDBizException("Entity " + name + " has no table");
            }
            return entityType(bound);
        }
        if (READY.add(name)) {
            createTables(type, "fid BIGINT PRIMARY KEY");
        }
        return type;
    }

    private static void createTables(DynamicObjectType type, String keyColumns) {
        DB.update("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + keyColumns + ")");
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.getKind())) {
                createTables(p.getItemType(), "fid BIGINT PRIMARY KEY, fparentid BIGINT");
            } else if ("mulref".equals(p.getKind())) {
                DB.update("CREATE TABLE IF NOT EXISTS " + p.getItemType().getAlias()
                        + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)");
            } else if (!"id".equals(p.getName())) {
                DB.update("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS f" + p.getName() + " "
                        + sqlType(p.getKind()));
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "decimal":
                return "DECIMAL(38,10)";
            case "integer":
                return "INT";
            case "long":
            case "ref":
                return "BIGINT";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id.toString().trim()) || "0".equals(id.toString());
    }

    // ---------------------------------------------------------------- load

    /** Whole objects (references, entries and multi-select rows filled) matching the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        Query q = new Query(entity);
        String where = q.where(filters);
        List<Object> ids = new ArrayList<>();
        for (Object[] row : DB.rows("SELECT DISTINCT a.fid FROM " + q.from() + where + " ORDER BY a.fid", q.params)) {
            ids.add(row[0]);
        }
        return load(entity, ids);
    }

    /** Whole objects by primary key, in the order given; missing keys are skipped. */
    public static List<DynamicObject> load(String entity, Collection<?> ids) {
        MainEntityType type = entityType(entity);
        Map<String, DynamicObject> cache = new HashMap<>();
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = isEmptyId(id) ? null : read(type, id, cache);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    private static DynamicObject read(DynamicObjectType type, Object id, Map<String, DynamicObject> cache) {
        String key = type.getName() + "#" + id;
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        List<Object[]> rows = DB.rows("SELECT " + columns(type) + " FROM " + type.getAlias() + " WHERE fid = ?",
                Collections.singletonList(id));
        DynamicObject o = rows.isEmpty() ? null : new DynamicObject(type);
        cache.put(key, o);
        if (o != null) {
            fill(o, rows.get(0), cache);
        }
        return o;
    }

    private static String columns(DynamicObjectType type) {
        StringJoiner columns = new StringJoiner(", ");
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicProperty) p).isColumn()) {
                columns.add("f" + p.getName());
            }
        }
        return columns.toString();
    }

    private static void fill(DynamicObject o, Object[] row, Map<String, DynamicObject> cache) {
        int i = 0;
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isColumn()) {
                Object v = row[i++];
                o.set(p.getName(), "ref".equals(p.getKind()) ? reference(p.getRefEntity(), v, cache) : v);
            }
        }
        List<Object> id = Collections.singletonList(o.getPkValue());
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.getKind())) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object[] r : DB.rows("SELECT " + columns(p.getItemType()) + " FROM " + p.getItemType().getAlias()
                        + " WHERE fparentid = ? ORDER BY fseq", id)) {
                    DynamicObject entryRow = new DynamicObject(p.getItemType());
                    fill(entryRow, r, cache);
                    rows.add(entryRow);
                }
            } else if ("mulref".equals(p.getKind())) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object[] r : DB.rows("SELECT fbasedataid FROM " + p.getItemType().getAlias()
                        + " WHERE fid = ? ORDER BY fpkid", id)) {
                    rows.addNew().set("fbasedataid", reference(p.getRefEntity(), r[0], cache));
                }
            }
        }
    }

    private static DynamicObject reference(String entity, Object id, Map<String, DynamicObject> cache) {
        if (isEmptyId(id)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null || type.getAlias() == null) {
            // An entity this stand-in keeps no table for: the reference carries its id only.
            DynamicObject stub = new DynamicObject(new DynamicObjectType(entity));
            stub.set("id", id);
            return stub;
        }
        return read(entityType(entity), id, cache);
    }

    // ---------------------------------------------------------------- save / delete

    /** Inserts or updates the object with its entries and multi-select rows; new (0/null) ids are generated. */
    public static void save(DynamicObject o) {
        write(entityType(o.getDynamicObjectType().getName()), o, null);
    }

    private static void write(DynamicObjectType type, DynamicObject o, Object parentId) {
        if (isEmptyId(o.getPkValue())) {
            o.set("id", DB.genGlobalLongId());
        }
        Object id = o.getPkValue();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicProperty) p).isColumn()) {
                columns.add("f" + p.getName());
                values.add(o.get(p.getName()));
            }
        }
        if (parentId != null) {
            columns.add("fparentid");
            values.add(parentId);
        }
        DB.update("MERGE INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") KEY (fid) VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        deleteChildren(type, id);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.getKind())) {
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    row.set("seq", seq++);
                    write(p.getItemType(), row, id);
                }
            } else if ("mulref".equals(p.getKind())) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    DB.update("INSERT INTO " + p.getItemType().getAlias() + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)",
                            DB.genGlobalLongId(), id, row.get("fbasedataid"));
                }
            }
        }
    }

    private static void deleteChildren(DynamicObjectType type, Object id) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String table = p.getItemType() == null ? null : p.getItemType().getAlias();
            if ("entry".equals(p.getKind())) {
                for (Object[] r : DB.rows("SELECT fid FROM " + table + " WHERE fparentid = ?",
                        Collections.singletonList(id))) {
                    deleteChildren(p.getItemType(), r[0]);
                }
                DB.update("DELETE FROM " + table + " WHERE fparentid = ?", id);
            } else if ("mulref".equals(p.getKind())) {
                DB.update("DELETE FROM " + table + " WHERE fid = ?", id);
            }
        }
    }

    public static void delete(String entity, Collection<?> ids) {
        MainEntityType type = entityType(entity);
        for (Object id : ids) {
            deleteChildren(type, id);
            DB.update("DELETE FROM " + type.getAlias() + " WHERE fid = ?", id);
        }
    }

    // ---------------------------------------------------------------- queries

    /** Flat rows named as selected (a selected reference gives its id); top > 0 limits the rows. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, int top) {
        Query q = new Query(entity);
        List<String> labels = new ArrayList<>();
        String sql = q.select(select, filters, labels) + (top > 0 ? " LIMIT " + top : "");
        return toObjects(q.type.getName(), labels, DB.rows(sql, q.params));
    }

    public static SqlDataSet queryDataSet(String entity, String select, QFilter[] filters) {
        Query q = new Query(entity);
        List<String> labels = new ArrayList<>();
        String sql = q.select(select, filters, labels);
        return new SqlDataSet(sql, q.params, labels);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        Query q = new Query(entity);
        String where = q.where(filters);
        return !DB.rows("SELECT a.fid FROM " + q.from() + where + " LIMIT 1", q.params).isEmpty();
    }

    public static DynamicObjectCollection toObjects(String name, List<String> labels, List<Object[]> rows) {
        DynamicObjectType type = new DynamicObjectType(name);
        DynamicObjectCollection list = new DynamicObjectCollection(type);
        for (Object[] row : rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                o.set(labels.get(i), row[i]);
            }
            list.add(o);
        }
        return list;
    }

    /**
     * A select list as SQL items {@code expr AS "label"}: the label is the item as written, or its alias
     * ({@code x as y}, {@code x y}, {@code case when ... end y}); names in expressions go through the resolver.
     */
    public static String selectList(String select, Function<String, String> resolver, List<String> labels) {
        StringJoiner sql = new StringJoiner(", ");
        for (String item : splitTop(select)) {
            List<String> tokens = tokens(item);
            int n = tokens.size();
            if (n == 0) {
                continue;
            }
            String label = null;
            if (n >= 2 && isName(tokens.get(n - 1))) {
                String prev = tokens.get(n - 2);
                if ("as".equalsIgnoreCase(prev)) {
                    label = tokens.get(n - 1);
                    n -= 2;
                } else if (isName(prev) || "end".equalsIgnoreCase(prev) || ")".equals(prev) || prev.startsWith("'")) {
                    label = tokens.get(n - 1);
                    n--;
                }
            }
            List<String> expr = tokens.subList(0, n);
            if (label == null) {
                label = n == 1 ? expr.get(0) : item.trim();
            }
            sql.add(translate(expr, resolver) + " AS \"" + label + "\"");
            labels.add(label);
        }
        return sql.toString();
    }

    private static String translate(List<String> tokens, Function<String, String> resolver) {
        StringJoiner sql = new StringJoiner(" ");
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            boolean function = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
            sql.add(isName(t) && !function ? resolver.apply(t) : "!=".equals(t) ? "<>" : t);
        }
        return sql.toString();
    }

    private static boolean isName(String token) {
        char c = token.charAt(0);
        return (Character.isLetter(c) || c == '_') && !KEYWORDS.contains(token.toLowerCase(Locale.ENGLISH));
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            tokens.add(m.group());
        }
        return tokens;
    }

    private static List<String> splitTop(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(text.substring(start, i));
                start = i + 1;
            }
        }
        items.add(text.substring(start));
        return items;
    }

    /** One query on an entity: the joins its paths need and the parameters of its conditions. */
    private static final class Query {
        final MainEntityType type;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Query(String entity) {
            type = entityType(entity);
        }

        String from() {
            return type.getAlias() + " a" + joins;
        }

        String select(String select, QFilter[] filters, List<String> labels) {
            String columns = selectList(select, this::column, labels);
            return "SELECT " + columns + " FROM " + from() + where(filters);
        }

        String column(String path) {
            return column(type, "a", path);
        }

        private String column(DynamicObjectType t, String alias, String path) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            String rest = dot < 0 ? null : path.substring(dot + 1);
            DynamicProperty p = t.getProperty(head);
            if (p == null) {
                throw new KDBizException("Unknown field " + path + " of " + t.getName());
            }
            String key = alias + "." + head;
            switch (p.getKind()) {
                case "entry": {
                    String j = join(key, p.getItemType().getAlias(), "fparentid = " + alias + ".fid");
                    return rest == null ? j + ".fid" : column(p.getItemType(), j, rest);
                }
                case "mulref": {
                    if (rest == null) {
                        return "NULL";
                    }
                    String j = join(key, p.getItemType().getAlias(), "fid = " + alias + ".fid");
                    if (rest.startsWith("fbasedataid")) {
                        rest = rest.length() > 12 ? rest.substring(12) : null;
                    }
                    return reference(p.getRefEntity(), j + ".fbasedataid", key + "#", rest);
                }
                case "ref":
                    return reference(p.getRefEntity(), alias + ".f" + head, key, rest);
                default:
                    return alias + ".f" + head;
            }
        }

        private String reference(String entity, String idColumn, String key, String rest) {
            if (rest == null || "id".equals(rest)) {
                return idColumn;
            }
            MainEntityType refType = entityType(entity);
            return column(refType, join(key, refType.getAlias(), "fid = " + idColumn), rest);
        }

        private String join(String key, String table, String on) {
            String j = aliases.get(key);
            if (j == null) {
                j = "j" + aliases.size();
                aliases.put(key, j);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(j).append(" ON ").append(j).append('.')
                        .append(on);
            }
            return j;
        }

        String where(QFilter[] filters) {
            StringJoiner sql = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        sql.add(condition(f));
                    }
                }
            }
            return sql.toString();
        }

        private String condition(QFilter f) {
            String sql = compare(f);
            for (QFilter.QFilterNest nest : f.getNests(false)) {
                sql = "(" + sql + " " + nest.getOp() + " " + condition(nest.getFilter()) + ")";
            }
            return sql;
        }

        private String compare(QFilter f) {
            String column = column(f.getProperty());
            String cp = f.getCP().trim().toLowerCase(Locale.ENGLISH);
            if (cp.startsWith("is ")) {
                return "(" + column + " " + cp + ")";
            }
            if ("in".equals(cp) || "not in".equals(cp)) {
                List<Object> values = QFilter.toList(f.getValue());
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "(1 = 0)" : "(1 = 1)";
                }
                params.addAll(values);
                return "(" + column + " " + cp + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + "))";
            }
            params.add(f.getValue());
            return "(" + column + " " + ("!=".equals(cp) ? "<>" : cp) + " ?)";
        }
    }
}
