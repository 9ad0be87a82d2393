/*
 * Builds an organisation permission filter and pulls id values out of query rows.
 */
package kd.tmc.bei.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public class OrgHelper {

	/**
	 * 用户在应用、实体、权限项下有权的组织过滤条件，过滤字段为 orgField。
	 */
	public static QFilter getQFilterAuthorizedOrgId(long userId, String appId, String entityName, String permItemId, String orgField) {
		// The filter is an in-list on orgField over the organisations that the fbp helper reports
		// for the user.
		return new QFilter(orgField, QCP.in, TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entityName, permItemId));
	}

	public static List<Long> getIdList(DynamicObjectCollection coll) {
		// Each row must have an id column; the row order is kept in the list.
		return coll.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
	}
}
