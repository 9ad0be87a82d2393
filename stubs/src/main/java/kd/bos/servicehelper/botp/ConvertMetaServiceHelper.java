// Host platform stand-in: convert rules read from metadata/botp/<id>.json.
package kd.bos.servicehelper.botp;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByPolicy;

/** File: {"source": "...", "target": "...", "groupByField": "a,b"}; only the grouping is read here. */
public class ConvertMetaServiceHelper {
    public static ConvertRuleElement loadRule(String ruleId) {
        JSONObject json = EntityMetadataCache.getMetaJson("botp/" + ruleId);
        if (json == null) {
            return null;
        }
        String groupByField = json.getString("groupByField");
        return new ConvertRuleElement(groupByField == null ? null : new GroupByPolicy(groupByField));
    }
}
