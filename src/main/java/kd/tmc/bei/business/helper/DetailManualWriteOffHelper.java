/*
 * Opens cas_manualwriteoff as a modal dialog from a list, passing the list's entity id as
 * entityName and the primary keys of the selected rows as detailIds.
 */
package kd.tmc.bei.business.helper;

import java.util.Arrays;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;

/**
 * 交易明细手工核销。
 */
public class DetailManualWriteOffHelper {

	/**
	 * 以列表所选明细（参数 detailIds，明细实体 entityName）模态打开手工核销界面 cas_manualwriteoff。
	 */
	public static void showDetailWriteOffForm(IFormView view, BillList billList) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("cas_manualwriteoff");
		fsp.setCustomParam("entityName", billList.getEntityId());
		fsp.setCustomParam("detailIds", Arrays.asList(billList.getSelectedRows().getPrimaryKeyValues()));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(fsp);
	}
}
