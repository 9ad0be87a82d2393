package kd.tmc.bei.business.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 交易明细手工匹配业务单据。
 */
public class DetailManualMatchHelper {

	/**
	 * 所选明细不属于同一组织时取消操作并提示。
	 */
	public static void verifySameOrg(ListSelectedRowCollection selectedRows, String entityName, IFormView view,
			BeforeDoOperationEventArgs args) {
		Set<Long> orgIds = QueryServiceHelper.query(entityName, "company",
				new QFilter[]{new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues())})
				.stream().map(detail -> detail.getLong("company")).collect(Collectors.toSet());
		if (orgIds.size() > 1) {
			view.showTipNotification(ResManager.loadKDString("所选交易明细不属于同一资金组织，不能手工匹配。",
					"DetailManualMatchHelper_0", "tmc-bei-business", new Object[0]));
			args.setCancel(true);
		}
	}

	/**
	 * 打开手工匹配界面，按 matchFields（组织、账户、币别）匹配业务单据。
	 */
	public static void bizBillMatchDetail(IFormView view, AfterDoOperationEventArgs args, ListSelectedRowCollection selectedRows,
			IFormPlugin plugin, String entityName, String matchFields) {
		throw new UnsupportedOperationException("DetailManualMatchHelper.bizBillMatchDetail");
	}

	/**
	 * 手工匹配确认后关联业务单据与明细。
	 */
	public static void confirmBizBillMatchDetail(IFormView view, MessageBoxClosedEvent event, String matchFields) {
		throw new UnsupportedOperationException("DetailManualMatchHelper.confirmBizBillMatchDetail");
	}
}
