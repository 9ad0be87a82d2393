package kd.tmc.bei.business.opservice.elec;

import kd.bos.form.IFormView;

/**
 * 查看电子回单。
 */
public class ViewReceiptService {

	/**
	 * 打开电子回单 receiptIds 的回单文件。
	 */
	public void openReceiptById(IFormView view, Object[] receiptIds) {
		throw new UnsupportedOperationException("ViewReceiptService.openReceiptById");
	}
}
