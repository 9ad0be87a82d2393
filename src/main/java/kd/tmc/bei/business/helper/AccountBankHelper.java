/*
 * Narrows account-related list filters. When a list is opened with the fromAccountManager flag,
 * the org and bank-account common filter columns are cut down to the ids that were passed in and
 * preselected. A page-cache marker makes this run once per page. getAccountBankFilterByOrg
 * separately builds a company-in filter for bank accounts.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class AccountBankHelper {

	/**
	 * 从账户管家打开（参数 fromAccountManager）时，组织、银行账号过滤只保留传入的组织（orgIds）、账户（accountIds），
	 * 并默认选中；每个页面只处理一次。
	 */
	public static void filterContainerInitForAccountManagerTransfer(ListShowParameter showParameter,
			List<FilterColumn> commonFilterColumns, IPageCache pageCache) {
		// The method returns early unless the flag is exactly Boolean TRUE (a string "true" does
		// not count), or when the marker is already in the page cache.
		if (!Boolean.TRUE.equals(showParameter.getCustomParam("fromAccountManager"))
				|| pageCache.get("accountManagerTransfer") != null) {
			return;
		}
		// The marker is set before any column is touched, so a later call on the same page returns
		// at once.
		pageCache.put("accountManagerTransfer", "true");
		// Ids become strings because combo item values are compared with contains, e.g. Long 101
		// becomes "101"; a missing parameter gives an empty list, which leaves those columns
		// unchanged.
		List<Object> orgIds = toStringList((List<?>) showParameter.getCustomParam("orgIds"));
		List<Object> accountIds = toStringList((List<?>) showParameter.getCustomParam("accountIds"));
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn column = (CommonFilterColumn) filterColumn;
			String fieldName = column.getFieldName();
			// Fields under company. or org. take the org ids and fields under accountbank. take
			// the account ids; every other column gets null and is skipped.
			List<Object> ids = fieldName.startsWith("company.") || fieldName.startsWith("org.") ? orgIds
					: fieldName.startsWith("accountbank.") ? accountIds : null;
			if (ids != null && !ids.isEmpty()) {
				column.getComboItems().removeIf(item -> !ids.contains(item.getValue()));
				column.setDefaultValues(ids);
			}
		}
	}

	/**
	 * 属于所给组织的银行账户。
	 */
	public static QFilter getAccountBankFilterByOrg(List<Long> orgIds) {
		return new QFilter("company", QCP.in, orgIds);
	}

	private static List<Object> toStringList(List<?> ids) {
		if (ids == null) {
			return new ArrayList<>(0);
		}
		return ids.stream().map(String::valueOf).collect(Collectors.toList());
	}
}
