/*
 * Builds one bei_paybillupdatestatus bill, without saving it, from the bank transfer bills whose
 * keys are passed in, using the entity named at construction. The header fields come from the
 * first loaded bill, and each loaded bill adds one entry row.
 */
package kd.tmc.bei.common.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 上划/下拨银企单据生成指令状态修改单：一张单据一行分录。
 */
public class BankTransUpdateStatPushConverter {

	private final String entityName;

	public BankTransUpdateStatPushConverter(String entityName) {
		this.entityName = entityName;
	}

	public DynamicObject convert(List<Object> pkIds) {
		// pkIds must name at least one bill, because the header reads bankBills[0].
		DynamicObject[] bankBills = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
		DynamicObject targetBill = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_paybillupdatestatus"));
		targetBill.set("sourcetype", entityName);
		targetBill.set("modifier", bankBills[0].getDynamicObject("modifier"));
		targetBill.set("modifytime", bankBills[0].getDate("modifytime"));
		targetBill.set("company", bankBills[0].getDynamicObject("company"));
		// Any entity name other than bei_banktransupbill maps to fca_transdownbill.
		String superSrcType = "bei_banktransupbill".equals(entityName) ? "fca_transupbill" : "fca_transdownbill";
		DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entrys");
		for (DynamicObject bankBill : bankBills) {
			DynamicObject entry = entrys.addNew();
			entry.set("e_sourcebillid", bankBill.getPkValue());
			entry.set("e_sourcebillno", bankBill.getString("billno"));
			// The bank bill's own sourcebillid is stored as the upstream bill, whose type is
			// superSrcType.
			entry.set("e_supersrcbillid", bankBill.getLong("sourcebillid"));
			entry.set("e_supersrctype", superSrcType);
			entry.set("e_currency", bankBill.getDynamicObject("currency"));
			entry.set("e_isencryption", false);
			entry.set("paystatus", bankBill.getString("paystate"));
			// This reads a dotted path through the accountbank reference, so the account number is
			// stored as text.
			entry.set("payacct", bankBill.getString("accountbank.bankaccountnumber"));
			entry.set("payamt", bankBill.getBigDecimal("amount"));
			entry.set("bankreturnmsg", bankBill.getString("bankreturnmsg"));
		}
		return targetBill;
	}
}
