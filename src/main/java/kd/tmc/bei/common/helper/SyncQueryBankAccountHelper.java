/*
 * Fills the sync query form's show parameter with the bank account ids for the organisations in
 * the current list filter, plus the source, the app id and the update flag.
 */
package kd.tmc.bei.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行查询（同步）界面的账户参数。
 */
public class SyncQueryBankAccountHelper {

	/**
	 * 按当前过滤的组织查出银行账户，连同来源、应用和组织是否变化一起传给同步界面。
	 */
	public static void SyncAccount(ControlFilters controlFilters, FormShowParameter showParameter, String appId,
			String source, boolean updateFlag) {
		List<Long> companyIds = new ArrayList<>(10);
		for (Object companyId : controlFilters.getFilter("company.id")) {
			// Empty filter values are skipped, and the rest are parsed as Long through their
			// string form.
			if (EmptyUtil.isNoEmpty(companyId)) {
				companyIds.add(Long.valueOf(companyId.toString()));
			}
		}
		// With no organisation selected, the query has no filter and returns every bank account.
		QFilter[] filters = companyIds.isEmpty() ? new QFilter[0] : new QFilter("company", QCP.in, companyIds).toArray();
		showParameter.setCustomParam("accountbank", OrgHelper.getIdList(QueryServiceHelper.query("bd_accountbanks", "id", filters)));
		showParameter.setCustomParam("source", source);
		showParameter.setCustomParam("appId", appId);
		showParameter.setCustomParam("updateFlag", updateFlag);
	}
}
