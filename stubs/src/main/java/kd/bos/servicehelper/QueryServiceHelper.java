// Host platform stand-in: flat queries (rows named as selected) and DataSets over the database.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.query(entityName, selectFields, filters, 0);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entityName, selectFields, filters, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * In this stub algoKey and orderBy are ignored and rows come unsorted, unlike the platform,
     * which orders the DataSet by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return ORM.queryDataSet(entityName, selectFields, filters);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }
}
