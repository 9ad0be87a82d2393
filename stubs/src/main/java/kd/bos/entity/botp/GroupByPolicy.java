// Host platform stand-in: grouping of source rows of a convert rule.
package kd.bos.entity.botp;

public class GroupByPolicy {
    private final String groupByField;

    public GroupByPolicy(String groupByField) {
        this.groupByField = groupByField;
    }

    /** Comma-separated field names. */
    public String getGroupByField() {
        return groupByField;
    }
}
