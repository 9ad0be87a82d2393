// Replacement of the maker's shared library: organisations the user is authorised for, from the stored permission data.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    /** The permitted organisations; with permission on all organisations, every bos_org. */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityName, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "08", appId, entityName, permItemId);
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        return QueryServiceHelper.query("bos_org", "id", new QFilter[0]).stream().map(o -> o.getLong("id"))
                .collect(Collectors.toList());
    }
}
