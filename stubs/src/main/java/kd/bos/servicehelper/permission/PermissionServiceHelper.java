// Host platform stand-in: permissions read from stored data (perm_userorg rows, the issuperuser flag of bos_user).
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /**
     * A super user holds every organisation; others hold the organisations of their perm_userorg rows
     * for the entity and permission item (view type and app are not stored).
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityName,
                                                  String permItemId) {
        List<Long> orgIds = QueryServiceHelper.query("perm_userorg", "org", new QFilter[]{
                new QFilter("userid", "=", userId), new QFilter("entitynum", "=", entityName),
                new QFilter("permitem", "=", permItemId)}).stream().map(o -> o.getLong("org")).collect(Collectors.toList());
        return new HasPermOrgResult(isSuperUser(userId), orgIds);
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "issuperuser", new QFilter[]{new QFilter("id", "=", userId)});
        return user != null && user.getBoolean("issuperuser");
    }
}
