/*
 * Drives manual matching of details to business bills on a list in three steps. verifySameOrg
 * cancels the operation beforehand if the selection spans several orgs. After a successful
 * operation, bizBillMatchDetail finds unlinked bills that share the first detail's fields, stores
 * bill and detail ids as JSON in the page cache and asks the user to confirm.
 * confirmBizBillMatchDetail reads that entry back, links every detail to every bill through
 * linkBill, removes the entry and refreshes, so it depends on the entry the earlier step wrote on
 * the same page.
 */
package kd.tmc.bei.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 交易明细手工匹配业务单据。
 */
public class DetailManualMatchHelper {

	/**
	 * This is the page-cache key shared by the store and confirm steps; both must use the same
	 * value.
	 */
	private static final String CACHE_KEY = "manualmatch";

	/**
	 * 所选明细不属于同一组织时取消操作并提示。
	 */
	public static void verifySameOrg(ListSelectedRowCollection selectedRows, String entityName, IFormView view,
			BeforeDoOperationEventArgs args) {
		// Distinct company ids are collected, e.g. details in orgs 1, 1 and 2 give {1, 2}, size 2,
		// so the operation is cancelled.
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
	 * 操作成功后查找 matchFields（组织、账户、币别）与所选明细相同且未关联明细的业务单据，以匹配确认框
	 * （回调 CONFIRM_MANUALMATCH）请用户确认；待匹配的明细与单据记在页面缓存中。
	 */
	public static void bizBillMatchDetail(IFormView view, AfterDoOperationEventArgs args, ListSelectedRowCollection selectedRows,
			IFormPlugin plugin, String entityName, String matchFields) {
		if (!args.getOperationResult().isSuccess() || selectedRows.isEmpty()) {
			return;
		}
		// Only bei_intelrec uses the receipt bill triple; every other entity uses the payment one.
		String[] bill = AutoMatchHelper.bizBill("bei_intelrec".equals(entityName) ? "rec" : "pay");
		// Only the first selected detail supplies the values to match; the other selected rows are
		// not compared.
		DynamicObject detail = QueryServiceHelper.queryOne(entityName, matchFields,
				new QFilter[]{new QFilter("id", QCP.equals, selectedRows.get(0).getPrimaryKeyValue())});
		// matchFields is comma-separated, e.g. "company,accountbank,currency" gives three equals
		// filters: company maps to the bill's org, accountbank maps to the bill's account field,
		// and other names are used as is, each value read as a long.
		QFilter[] filters = Arrays.stream(matchFields.split(",")).map(field -> new QFilter(
				"company".equals(field) ? "org" : "accountbank".equals(field) ? bill[1] : field, QCP.equals, detail.getLong(field)))
				.toArray(QFilter[]::new);
		// Unlike automatic matching there is no amount filter, and bills already in bos_billlink
		// are dropped.
		List<DynamicObject> bizBills = QueryServiceHelper.query(bill[0], "id,billno", filters).stream()
				.filter(b -> !AutoMatchHelper.isLinked(bill[0], b.get("id"))).collect(Collectors.toList());
		if (bizBills.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("没有与所选交易明细组织、账户、币别相同的待匹配业务单据。",
					"DetailManualMatchHelper_1", "tmc-bei-business", new Object[0]));
			return;
		}
		Map<String, Object> match = new HashMap<>(3);
		match.put("billEntity", bill[0]);
		match.put("billIds", bizBills.stream().map(b -> b.get("id")).collect(Collectors.toList()));
		// All selected detail ids are stored, not just the first one used for the search.
		match.put("detailIds", Arrays.asList(selectedRows.getPrimaryKeyValues()));
		view.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(match));
		String billNos = bizBills.stream().map(b -> b.getString("billno")).collect(Collectors.joining("、"));
		// The close event reaches the plug-in under the callback id CONFIRM_MANUALMATCH.
		view.showConfirm(ResManager.loadKDString("所选%1$s笔交易明细将与业务单据%2$s匹配，是否继续？", "DetailManualMatchHelper_2",
				"tmc-bei-business", selectedRows.size(), billNos), MessageBoxOptions.YesNo,
				new ConfirmCallBackListener("CONFIRM_MANUALMATCH", plugin));
	}

	/**
	 * 手工匹配确认后关联页面缓存中的业务单据与明细，提示并刷新。
	 */
	@SuppressWarnings("unchecked")
	public static void confirmBizBillMatchDetail(IFormView view, MessageBoxClosedEvent event, String matchFields) {
		// The map written by bizBillMatchDetail is read back as JSON, and the bills are queried
		// again so the bill numbers used for linking come from storage.
		Map<String, Object> match = SerializationUtils.fromJsonString(view.getPageCache().get(CACHE_KEY), Map.class);
		String billEntity = (String) match.get("billEntity");
		List<DynamicObject> bizBills = QueryServiceHelper.query(billEntity, "id,billno",
				new QFilter[]{new QFilter("id", QCP.in, match.get("billIds"))});
		// Every detail is linked to every cached bill, e.g. 2 details and 3 bills give 6 linkBill
		// calls, each saving separately.
		for (DynamicObject detail : BusinessDataServiceHelper.load(((List<Object>) match.get("detailIds")).toArray(),
				EntityMetadataCache.getDataEntityType("bei_transdetail_cas"))) {
			for (DynamicObject bizBill : bizBills) {
				linkBill(detail, billEntity, bizBill.get("id"), bizBill.getString("billno"));
			}
		}
		// The entry is removed after linking, so a later confirm on this page does not find the
		// old selection.
		view.getPageCache().remove(CACHE_KEY);
		view.showSuccessNotification(ResManager.loadKDString("手工匹配成功。", "DetailManualMatchHelper_3",
				"tmc-bei-business", new Object[0]));
		view.invokeOperation("refresh");
	}

	/**
	 * 明细关联业务单据：记生成单据分录、入账单据编号、已确认状态及关联记录（bos_billlink），并保存。
	 */
	public static void linkBill(DynamicObject detail, String billEntity, Object billId, String billNo) {
		// Each call adds a new entry row, so linking the same bill twice adds two rows and two
		// link records.
		DynamicObject entry = detail.getDynamicObjectCollection("recedbillentry").addNew();
		entry.set("e_recedbilltype", billEntity);
		entry.set("e_recedbillnumber", billNo);
		entry.set("e_recedbillid", billId);
		// With several bills the header keeps only the last bill number that was linked.
		detail.set("recedbillnumber", billNo);
		detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
		// This bos_billlink row is what isLinked checks, so afterwards the bill is no longer
		// offered by automatic or manual matching.
		DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_billlink"));
		link.set("srcentity", "bei_transdetail_cas");
		link.set("srcid", detail.getPkValue());
		link.set("tgtentity", billEntity);
		link.set("tgtid", billId);
		// The detail and the link record are saved together in one call.
		SaveServiceHelper.save(new DynamicObject[]{detail, link});
	}
}
