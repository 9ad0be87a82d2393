package kd.tmc.bei.business.helper;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * 交易明细自动核销。
 */
public class AutoWriteOffHelper {

	/**
	 * 有核销结果时返回 true；type 为 "pay" 或 "rec"。
	 */
	public static boolean autoWriteOff(ListSelectedRowCollection selectedRows, String opNumber, String type) {
		throw new UnsupportedOperationException("AutoWriteOffHelper.autoWriteOff");
	}
}
