// Host platform stand-in: a DataSet being grouped; sum(col) keeps the column name, count() gives "count".
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final SqlDataSet source;
    private final String[] fields;
    private final List<String> aggregates = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    GroupbyDataSet(SqlDataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
        for (String field : fields) {
            labels.add(field);
        }
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add("SUM(t.\"" + field + "\") AS \"" + field + "\"");
        labels.add(field);
        return this;
    }

    public GroupbyDataSet count() {
        aggregates.add("COUNT(*) AS \"count\"");
        labels.add("count");
        return this;
    }

    public DataSet finish() {
        List<String> keys = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String field : fields) {
            keys.add("t.\"" + field + "\"");
            columns.add("t.\"" + field + "\" AS \"" + field + "\"");
        }
        columns.addAll(aggregates);
        String sql = "SELECT " + String.join(", ", columns) + " FROM (" + source.getSql() + ") t"
                + (keys.isEmpty() ? "" : " GROUP BY " + String.join(", ", keys));
        return new SqlDataSet(sql, source.getParams(), labels);
    }
}
