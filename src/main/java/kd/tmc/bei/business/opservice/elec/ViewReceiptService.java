/*
 * Opens the files of electronic receipts. openReceiptById loads the receipts, asks getPreviewUrl
 * for an address for each one, queues one client openUrl action per address and then names in one
 * tip the bills that had none. getPreviewUrl picks one of three cases: no file flag or an empty
 * upload path gives null; a non-blank fileserverurl fetches the image from the image system,
 * converts it to PDF, uploads it and returns the download URL; otherwise the stored path is
 * previewed if the file exists.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;
import kd.tmc.bei.common.helper.FileUploadHelper;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;

/**
 * 查看电子回单。
 */
public class ViewReceiptService {

	/**
	 * 打开电子回单 receiptIds 的回单文件：每个文件的预览地址在新窗口打开（客户端动作 openUrl）；
	 * 影像系统中的回单取回图片转为 PDF 后打开；无文件或文件不存在的回单以提示列出单据编号。
	 */
	public void openReceiptById(IFormView view, Object[] receiptIds) {
		List<Long> ids = new ArrayList<>(receiptIds.length);
		for (Object id : receiptIds) {
			// Ids pass through their string form, so Long or String inputs both become Long; a
			// non-numeric id throws NumberFormatException.
			ids.add(Long.valueOf(id.toString()));
		}
		List<String> noFileBills = new ArrayList<>(4);
		for (DynamicObject receipt : QueryServiceHelper.query("bei_elecreceipt", "id,billno,fileflag,uploadfilename,fileserverurl",
				new QFilter[]{new QFilter("id", "in", ids)})) {
			String url = getPreviewUrl(receipt);
			if (url == null) {
				noFileBills.add(receipt.getString("billno"));
				continue;
			}
			Map<String, Object> param = new HashMap<>(2);
			param.put("url", url);
			// One action is queued per receipt, so selecting several receipts opens several
			// windows.
			view.getService(IClientViewProxy.class).addAction("openUrl", param);
		}
		if (!noFileBills.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("单据编号%s 无银行回单文件可查看。", "ViewReceiptService_0", "tmc-bei-business",
					String.join("、", noFileBills)));
		}
	}

	private String getPreviewUrl(DynamicObject receipt) {
		String path = ReceiptPrintHelper.getRealUploadUrl(receipt);
		String fileId = receipt.getString("fileserverurl");
		// Both checks come before the image-system branch, so a receipt with a file id but no file
		// flag is still listed as having no file.
		if (!receipt.getBoolean("fileflag") || path.isEmpty()) {
			return null;
		}
		if (StringUtils.isNotBlank(fileId)) {
			// The current user's phone and the image config row filtered by enable = A supply the
			// address and client values for the image request.
			DynamicObject user = QueryServiceHelper.queryOne("bos_user", "phone", new QFilter("id", "=", RequestContext.get().getCurrUserId()).toArray());
			DynamicObject config = QueryServiceHelper.queryOne("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter("enable", "=", "A").toArray());
			// imageConvertPdf fills this list, and only its first element is uploaded.
			List<byte[]> pdf = new ArrayList<>(1);
			ReceiptPrintHelper.imageConvertPdf("", pdf, ScanServiceImpl.getImage(config.getString("clientid"), config.getString("clientsecret"),
					config.getString("imageurl"), user.getString("phone"), fileId));
			// The PDF is uploaded as billno plus .pdf, e.g. bill R001 gives R001.pdf, and its
			// attachment download URL is what opens.
			return UrlService.getAttachmentDownloadUrl(FileUploadHelper.upload(receipt.getString("billno") + ".pdf", pdf.get(0), "receipt", true));
		}
		// A path whose file is missing from the attachment service gives null, so that receipt
		// lands in the no-file tip.
		return FileServiceFactory.getAttachmentFileService()._existsNopm(path) ? ReceiptPrintHelper.getFilePreviewUrl(path) : null;
	}
}
