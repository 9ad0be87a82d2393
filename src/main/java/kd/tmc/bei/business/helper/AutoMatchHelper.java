/*
 * Matches selected bank transaction details to business bills by org, bank account, currency and
 * amount, and stores each hit as a cas_autocalresult under a batch number. autoMatch keeps only
 * the requested business types that have an enabled cas_smartmatch scheme and an entry in
 * BIZ_BILLS, then hands their bill triples to match. match, bizBill and isLinked are
 * package-visible, so the write-off and manual-match helpers reuse them.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;

/**
 * 交易明细与业务单据的智能匹配。
 */
public class AutoMatchHelper {

	/** 业务类型对应的业务单据：实体、银行账户字段、金额字段。 */
	private static final Map<MatchBizTypeEnum, String[]> BIZ_BILLS = new EnumMap<>(MatchBizTypeEnum.class);

	static {
		// Only PAY and REC have a triple here, so autoMatch drops every other type, such as
		// TRANSDOWN or AGENTPAY.
		BIZ_BILLS.put(MatchBizTypeEnum.PAY, new String[]{"cas_paybill", "payeracctbank", "actpayamt"});
		BIZ_BILLS.put(MatchBizTypeEnum.REC, new String[]{"cas_recbill", "accountbank", "actrecamt"});
	}

	/**
	 * 按已启用的匹配方案（cas_smartmatch）中所给业务类型的方案匹配所选明细，每笔匹配上的明细以操作批次号 opNumber
	 * 存一条 cas_autocalresult；有匹配结果时返回 true。type 为 "pay"（付款）或 "rec"（收款）。
	 */
	public static boolean autoMatch(ListSelectedRowCollection selectedRows, List<MatchBizTypeEnum> bizTypes, String opNumber, String type) {
		List<String> names = bizTypes.stream().map(Enum::name).collect(Collectors.toList());
		// The enabled schemes are reduced to a set of type names, so a type with several enabled
		// schemes still counts once.
		Set<String> schemeTypes = QueryServiceHelper.query("cas_smartmatch", "biztype",
				new QFilter[]{new QFilter("enable", QCP.equals, "1"), new QFilter("biztype", QCP.in, names)})
				.stream().map(scheme -> scheme.getString("biztype")).collect(Collectors.toSet());
		// Caller order is kept. For example, with [TRANSDOWN, PAY, AGENTPAY] all enabled, only the
		// PAY triple survives, since the other two have no map entry.
		List<String[]> bills = bizTypes.stream().filter(t -> schemeTypes.contains(t.name()) && BIZ_BILLS.containsKey(t))
				.map(BIZ_BILLS::get).collect(Collectors.toList());
		return match(selectedRows, bills, opNumber, type);
	}

	public static boolean autoMatch(ListSelectedRowCollection selectedRows, MatchBizTypeEnum bizType, String opNumber, String type) {
		return autoMatch(selectedRows, Collections.singletonList(bizType), opNumber, type);
	}

	/** 收款（rec）或付款明细对应的业务单据：实体、银行账户字段、金额字段。 */
	static String[] bizBill(String type) {
		// Any type other than "rec", null included, yields the payment bill triple.
		return BIZ_BILLS.get("rec".equals(type) ? MatchBizTypeEnum.REC : MatchBizTypeEnum.PAY);
	}

	/**
	 * 每笔明细取第一张组织、账户、币别、金额相同且未关联明细、本批未用过的业务单据，结果存入 cas_autocalresult。
	 */
	static boolean match(ListSelectedRowCollection selectedRows, List<String[]> bills, String opNumber, String type) {
		// With no bill kinds to search, it returns false without querying details or saving.
		if (bills.isEmpty()) {
			return false;
		}
		// Receipts compare the credit amount and every other type compares the debit amount; the
		// same field is read from the detail below.
		String amountField = "rec".equals(type) ? "creditamount" : "debitamount";
		// used collects the bill ids taken in this call, so two details with equal org, account,
		// currency and amount get different bills rather than both taking the first.
		Set<Object> used = new HashSet<>();
		List<DynamicObject> results = new ArrayList<>();
		for (DynamicObject detail : QueryServiceHelper.query("bei_transdetail_cas", "id,company,accountbank,currency," + amountField,
				new QFilter[]{new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues())})) {
			// Bill kinds are tried in list order, and the break after a hit means each detail
			// matches at most one bill.
			for (String[] bill : bills) {
				// Candidates already in bos_billlink or already taken in this batch are skipped,
				// and the query order decides which of the rest wins.
				DynamicObject bizBill = QueryServiceHelper.query(bill[0], "id,billno", new QFilter[]{
						new QFilter("org", QCP.equals, detail.getLong("company")),
						new QFilter(bill[1], QCP.equals, detail.getLong("accountbank")),
						new QFilter("currency", QCP.equals, detail.getLong("currency")),
						new QFilter(bill[2], QCP.equals, detail.getBigDecimal(amountField))}).stream()
						.filter(b -> !used.contains(b.get("id")) && !isLinked(bill[0], b.get("id"))).findFirst().orElse(null);
				if (bizBill != null) {
					used.add(bizBill.get("id"));
					DynamicObject result = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_autocalresult"));
					result.set("number", opNumber);
					result.set("name", bizBill.getString("billno"));
					result.set("bizbilltype", bill[0]);
					result.set("bizbillid", bizBill.get("id"));
					// A single entry row ties the detail id to this result, which names the bill
					// by entity, id and billno.
					result.getDynamicObjectCollection("entryentity").addNew().set("billid", detail.get("id"));
					results.add(result);
					break;
				}
			}
		}
		// The save call also runs when nothing matched, with an empty array.
		SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
		return !results.isEmpty();
	}

	/** 业务单据已由交易明细生成或已与明细关联（有关联记录）。 */
	static boolean isLinked(String billEntity, Object billId) {
		return QueryServiceHelper.exists("bos_billlink",
				new QFilter[]{new QFilter("tgtentity", QCP.equals, billEntity), new QFilter("tgtid", QCP.equals, billId)});
	}
}
