/*
 * Opens the instruction status change form in add-new mode, prefilled from the bills the user
 * picked. The converter builds the target bill, which is serialized to a JSON string and passed as
 * a custom parameter for the opened form to read.
 */
package kd.tmc.bei.common.helper;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tmc.bei.common.convert.BankTransUpdateStatPushConverter;

/**
 * 指令状态修改。
 */
public class PayStateUpdateHelper {

	private static final String PAY_STATE_UPDATE = "bei_paybillupdatestatus";

	/**
	 * 由所选单据生成指令状态修改单，以新增状态打开。
	 */
	public static void showTemplateEditForm(IFormView view, List<Object> pkIds, String entityName,
			BankTransUpdateStatPushConverter converter) {
		DynamicObject targetBill = converter.convert(pkIds);
		// The binder is built on the target entity's type, so the serialized string matches
		// bei_paybillupdatestatus.
		DcJsonSerializer serializer = new DcJsonSerializer(
				new DynamicObjectSerializationBinder(EntityMetadataCache.getDataEntityType(PAY_STATE_UPDATE)));
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(PAY_STATE_UPDATE);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("targetBillStr", serializer.serializeToString(targetBill, null));
		// targetBillEntryStr carries the entity name, which is the same as the form id.
		showParameter.setCustomParam("targetBillEntryStr", PAY_STATE_UPDATE);
		view.showForm(showParameter);
	}
}
