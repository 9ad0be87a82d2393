package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 失败重付：复制银企单据生成新单，新单通过 lastsourcebillid 指向原单。
 */
public class BankBillCloneHelper {

	public static DynamicObject cloneBankPayBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
		return cloneBill(bankBill, "bankpaystate", isCommitBe, isBankBillAudit);
	}

	public static DynamicObject cloneBankAgentBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
		return cloneBill(bankBill, "paystate", isCommitBe, isBankBillAudit);
	}

	public static DynamicObject cloneBankTransBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
		return cloneBill(bankBill, "paystate", isCommitBe, isBankBillAudit);
	}

	/**
	 * 新单有新的主键和单据编号，为暂存状态、付款状态清空，记录是否需要提交银企、是否走审核。
	 */
	private static DynamicObject cloneBill(DynamicObject bankBill, String payStateField, boolean isCommitBe, boolean isBankBillAudit) {
		DynamicObject billClone = new DynamicObject(bankBill.getDynamicObjectType());
		copyValues(bankBill, billClone);
		billClone.set("id", DB.genGlobalLongId());
		billClone.set("billno", bankBill.getString("billno") + "-R");
		billClone.set("billstatus", BillStatusEnum.SAVE.getValue());
		billClone.set(payStateField, "");
		billClone.set("lastsourcebillid", bankBill.getPkValue());
		billClone.set("iscommitbe", isCommitBe);
		billClone.set("isaudit", isBankBillAudit);
		return billClone;
	}

	/**
	 * 复制除主键外的所有值，分录和多选基础资料逐行复制。
	 */
	private static void copyValues(DynamicObject source, DynamicObject target) {
		for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
			String name = property.getName();
			if ("id".equals(name)) {
				continue;
			}
			Object value = source.get(name);
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
				for (DynamicObject row : (DynamicObjectCollection) value) {
					copyValues(row, targetRows.addNew());
				}
			} else {
				target.set(name, value);
			}
		}
	}
}
