// Host platform stand-in: a convert rule (its grouping of source rows).
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final GroupByPolicy groupByPolicy;

    public ConvertRuleElement(GroupByPolicy groupByPolicy) {
        this.groupByPolicy = groupByPolicy;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }
}
