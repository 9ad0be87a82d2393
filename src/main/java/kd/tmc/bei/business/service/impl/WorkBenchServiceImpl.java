/*
 * Turns bank transaction details into receipt or payment bills, saving one bill per detail. The
 * target entity is chosen once from the detail entity and the handleBill choice. In rule mode the
 * enabled rule companies are read once before the loop; otherwise the values returned by the
 * manual form are read from the option. Each loaded detail then either records an error and is
 * skipped, or gets a value map that is filtered to the target's own fields, saved, linked back
 * through DetailManualMatchHelper and reported into result.
 */
package kd.tmc.bei.business.service.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.DetailManualMatchHelper;
import kd.tmc.bei.business.service.IWorkBenchService;

public class WorkBenchServiceImpl implements IWorkBenchService {

	/**
	 * 收款明细（bei_intelrec）生成收款单（手工选 upbill 时上划单），付款明细生成付款单（downbill 时下拨单）。
	 * rule：明细须有已启用、同类型、组织为空或相同的生单规则（cas_recpayrule），否则记错误；
	 * hand：界面返回数据（选项 returnDataByOpHand）中与目标单据同名的字段覆盖单据取自明细的值。
	 */
	@Override
	public void execute(Object[] pks, String entityName, OperationResult result, OperateOption option, String handleBill, String mode) {
		boolean rec = "bei_intelrec".equals(entityName);
		// There are four outcomes: bei_intelrec with upbill gives fca_transupbill and otherwise
		// cas_recbill; any other entity with downbill gives fca_transdownbill and otherwise
		// cas_paybill.
		String target = rec ? ("upbill".equals(handleBill) ? "fca_transupbill" : "cas_recbill")
				: ("downbill".equals(handleBill) ? "fca_transdownbill" : "cas_paybill");
		DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(target);
		boolean byRule = "rule".equals(mode);
		Map<?, ?> handData = byRule ? new HashMap<>()
				: SerializationUtils.fromJsonString(option.getVariableValue("returnDataByOpHand"), Map.class);
		// The rules are read once, so every detail is checked against the same set of rule
		// companies, and the check below treats company 0 as a rule that covers every
		// organisation.
		List<Long> ruleOrgs = byRule ? QueryServiceHelper.query("cas_recpayrule", "company", new QFilter[]{
				new QFilter("enable", QCP.equals, "1"), new QFilter("type", QCP.equals, rec ? "rec" : "pay")})
				.stream().map(rule -> rule.getLong("company")).collect(Collectors.toList()) : null;
		// Each key is parsed through its string form, so a non-numeric key throws
		// NumberFormatException before any bill is saved.
		Object[] ids = Arrays.stream(pks).map(pk -> Long.valueOf(pk.toString())).toArray();
		for (DynamicObject detail : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"))) {
			Long detailId = (Long) detail.getPkValue();
			long orgId = detail.getLong("company");
			// Example: with rule companies [100, 200] and detail company 300, the detail gets an
			// error entry and no bill; with [0, 100], every detail passes.
			if (byRule && !ruleOrgs.contains(0L) && !ruleOrgs.contains(orgId)) {
				OperateErrorInfo error = new OperateErrorInfo();
				error.setLevel(ErrorLevel.Error);
				error.setPkValue(detailId);
				error.setMessage(ResManager.loadKDString("交易明细“%s”生单失败，没有适用的生单规则。", "WorkBenchServiceImpl_0",
						"tmc-bei-business", detail.getString("billno")));
				result.addErrorInfo(error);
				continue;
			}
			Map<Object, Object> values = new HashMap<>();
			values.put("billno", String.valueOf(DB.genGlobalLongId()));
			values.put("billstatus", "A");
			values.put("sourcebilltype", "bei_transdetail_cas");
			values.put("sourcebillid", detailId);
			values.put("bizdate", detail.get("bizdate"));
			values.put("org", detail.get("company"));
			values.put(rec ? "accountbank" : "payeracctbank", detail.get("accountbank"));
			values.put("currency", detail.get("currency"));
			values.put("actrecamt", detail.get("creditamount"));
			values.put("actpayamt", detail.get("debitamount"));
			// This must stay after the puts above for the hand data to win; in rule mode the map
			// is empty and changes nothing.
			values.putAll(handData);
			DynamicObject bill = new DynamicObject(targetType);
			values.forEach((field, value) -> {
				// Keys that have no property on the target type are dropped, and id is never
				// copied, so the map cannot set the bill's key.
				if (targetType.getProperty(field.toString()) != null && !"id".equals(field)) {
					bill.set(field.toString(), value);
				}
			});
			// The save must come before linkBill and the result entries, because they read the
			// saved bill's key and billno.
			SaveServiceHelper.save(new DynamicObject[]{bill});
			DetailManualMatchHelper.linkBill(detail, target, bill.getPkValue(), bill.getString("billno"));
			// Success ids and bill numbers are keyed by the detail id, not by the new bill's id.
			result.getSuccessPkIds().add(detailId);
			result.getBillNos().put(detailId, bill.getString("billno"));
		}
	}
}
