// Host platform stand-in: a DataSet that is an SQL query on the embedded database, run when first read.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

public class SqlDataSet implements DataSet {
    private final String sql;
    private final List<Object> params;
    private final List<String> labels;
    private Iterator<DynamicObject> rows;

    public SqlDataSet(String sql, List<Object> params, List<String> labels) {
        this.sql = sql;
        this.params = params;
        this.labels = labels;
    }

    String getSql() {
        return sql;
    }

    List<Object> getParams() {
        return params;
    }

    @Override
    public boolean hasNext() {
        if (rows == null) {
            rows = ORM.toObjects("", labels, DB.rows(sql, params)).iterator();
        }
        return rows.hasNext();
    }

    @Override
    public Row next() {
        hasNext();
        DynamicObject row = rows.next();
        return new Row() {
            @Override
            public String getString(String name) {
                return row.getString(name);
            }

            @Override
            public Long getLong(String name) {
                return row.getLong(name);
            }

            @Override
            public BigDecimal getBigDecimal(String name) {
                return row.get(name) == null ? null : row.getBigDecimal(name);
            }

            @Override
            public Date getDate(String name) {
                return row.getDate(name);
            }
        };
    }

    @Override
    public void close() {
        rows = Collections.emptyIterator();
    }

    @Override
    public DataSet copy() {
        return new SqlDataSet(sql, params, labels);
    }

    @Override
    public DataSet select(String fields) {
        List<String> selected = new ArrayList<>();
        String columns = ORM.selectList(fields, name -> labels.contains(name) ? "t.\"" + name + "\"" : name, selected);
        return new SqlDataSet("SELECT " + columns + " FROM (" + sql + ") t", params, selected);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }
}
