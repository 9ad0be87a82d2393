// Replacement of the maker's shared library: finds bills generated from a source bill through the stored link records (bos_billlink).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBotpHelper {

    /** The first target-entity bill linked from the source bill, or null. */
    public static DynamicObject getTargetBill(String srcEntity, Object srcPk, String tgtEntity) {
        DynamicObjectCollection links = QueryServiceHelper.query("bos_billlink", "tgtid", new QFilter[]{
                new QFilter("srcentity", "=", srcEntity), new QFilter("srcid", "=", srcPk),
                new QFilter("tgtentity", "=", tgtEntity)});
        return links.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(links.get(0).getLong("tgtid"), tgtEntity);
    }
}
