// Host platform stand-in: the log store, kept in the same database.
package kd.bos.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    /** At most {@code top} rows (0 = all) named as selected. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        DynamicObjectCollection rows = ORM.query(entityName, selectFields, filters, top <= 0 ? 0 : top + start);
        rows.subList(0, Math.min(start, rows.size())).clear();
        return rows;
    }
}
