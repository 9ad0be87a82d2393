package kd.tmc.bei.business.helper;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

/**
 * 交易明细手工核销。
 */
public class DetailManualWriteOffHelper {

	/**
	 * 以列表所选明细打开手工核销界面。
	 */
	public static void showDetailWriteOffForm(IFormView view, BillList billList) {
		throw new UnsupportedOperationException("DetailManualWriteOffHelper.showDetailWriteOffForm");
	}
}
