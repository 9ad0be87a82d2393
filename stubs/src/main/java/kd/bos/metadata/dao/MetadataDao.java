// Host platform stand-in: metadata ids; a form's id is the id of its bos_formmeta record, found by number.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[]{new QFilter("number", "=", number)});
        return meta == null ? null : meta.getString("id");
    }
}
