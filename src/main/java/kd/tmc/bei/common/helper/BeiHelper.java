/*
 * Provides two form-side helpers: one opens a modal condition editor, and the other reads a whole
 * file from the attachment file service into memory.
 */
package kd.tmc.bei.common.helper;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class BeiHelper {

	/**
	 * 打开条件设置界面，条件基于 entityNumber 的字段，conditionJson 为已有条件；关闭时返回条件 JSON。
	 */
	public static void showConditionForm(IFormView view, String entityNumber, String conditionJson, CloseCallBack closeCallBack) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_conditionedit");
		// The editor opens modally and is tied to the caller's callback, so the caller gets the
		// result only after the editor closes.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("entityNumber", entityNumber);
		showParameter.setCustomParam("condition", conditionJson);
		showParameter.setCloseCallBack(closeCallBack);
		view.showForm(showParameter);
	}

	/**
	 * 读取附件文件服务上的文件内容。
	 */
	public static byte[] getPdfPutStream(String fileUrl, String fileServiceType) throws IOException {
		// try-with-resources closes the stream even when readAllBytes fails; the whole file is
		// held in memory as one array.
		try (InputStream ins = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
			return ins.readAllBytes();
		}
	}
}
