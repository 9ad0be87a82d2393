package kd.tmc.bei.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {

	/**
	 * 用户在应用、实体、权限项下有权的组织过滤条件，过滤字段为 orgField。
	 */
	public static QFilter getQFilterAuthorizedOrgId(long userId, String appId, String entityName, String permItemId, String orgField) {
		HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "08", appId, entityName, permItemId);
		List<Long> orgIds = permOrgResult.hasAllOrgPerm()
				? getIdList(QueryServiceHelper.query("bos_org", "id", new QFilter[0]))
				: permOrgResult.getHasPermOrgs();
		return new QFilter(orgField, QCP.in, orgIds);
	}

	public static List<Long> getIdList(DynamicObjectCollection coll) {
		return coll.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
	}
}
