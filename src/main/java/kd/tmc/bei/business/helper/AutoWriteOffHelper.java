/*
 * Automatic write-off. If an enabled cas_writeoff_rule of the given type exists, it delegates to
 * AutoMatchHelper.match with the one bill triple that bizBill picks for that type.
 */
package kd.tmc.bei.business.helper;

import java.util.Collections;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 交易明细自动核销。
 */
public class AutoWriteOffHelper {

	/**
	 * 有已启用的该类型核销规则（cas_writeoff_rule）时，所选明细与可核销的业务单据配对，结果以操作批次号 opNumber
	 * 存入 cas_autocalresult；有核销结果时返回 true。type 为 "pay" 或 "rec"。
	 */
	public static boolean autoWriteOff(ListSelectedRowCollection selectedRows, String opNumber, String type) {
		boolean hasRule = QueryServiceHelper.exists("cas_writeoff_rule",
				new QFilter[]{new QFilter("enable", QCP.equals, "1"), new QFilter("type", QCP.equals, type)});
		// The && short-circuits, so with no rule no detail or bill is read and the result is
		// false.
		return hasRule && AutoMatchHelper.match(selectedRows, Collections.singletonList(AutoMatchHelper.bizBill(type)), opNumber, type);
	}
}
