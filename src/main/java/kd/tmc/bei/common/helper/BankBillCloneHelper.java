/*
 * Copies a bank bill so it can be paid again. Every property of the bill's type is copied first,
 * and then the key, number, status, pay state and back-link are overwritten. The three public
 * methods differ only in which pay-state field they clear.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 失败重付：复制银企单据生成新单，新单通过 lastsourcebillid 指向原单。
 */
public class BankBillCloneHelper {

	public static DynamicObject cloneBankPayBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
		// Payment bills keep their pay state in bankpaystate, while the agent and transfer bills
		// use paystate.
		return cloneBill(bankBill, "bankpaystate");
	}

	public static DynamicObject cloneBankAgentBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
		return cloneBill(bankBill, "paystate");
	}

	public static DynamicObject cloneBankTransBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
		return cloneBill(bankBill, "paystate");
	}

	/**
	 * 新单复制原单的值，换新的主键和单据编号，为暂存状态、付款状态清空。
	 */
	private static DynamicObject cloneBill(DynamicObject bankBill, String payStateField) {
		DynamicObject billClone = new DynamicObject(bankBill.getDynamicObjectType());
		for (IDataEntityProperty property : bankBill.getDynamicObjectType().getProperties()) {
			billClone.set(property.getName(), bankBill.get(property.getName()));
		}
		// The id is overwritten after the copy loop; without this the clone would keep the source
		// bill's key.
		billClone.set("id", DB.genGlobalLongId());
		// Example: a source numbered P001 gives a clone numbered P001-R.
		billClone.set("billno", bankBill.getString("billno") + "-R");
		billClone.set("billstatus", BillStatusEnum.SAVE.getValue());
		billClone.set(payStateField, "");
		billClone.set("lastsourcebillid", bankBill.getPkValue());
		return billClone;
	}
}
