package kd.tmc.bei.common.helper;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电子回单文件：路径、预览、转换与上传。
 */
public class ReceiptPrintHelper {

	public static String getRealUploadUrl(String uploadFileName) {
		throw new UnsupportedOperationException("ReceiptPrintHelper.getRealUploadUrl");
	}

	public static String getRealUploadUrl(DynamicObject receipt) {
		return getRealUploadUrl(receipt.getString("uploadfilename"));
	}

	/**
	 * 图片转为 PDF，结果加入 pdfByteList。
	 */
	public static void imageConvertPdf(String fileName, List<byte[]> pdfByteList, InputStream image) {
		throw new UnsupportedOperationException("ReceiptPrintHelper.imageConvertPdf");
	}

	public static String getFilePreviewUrl(String fileUrl) {
		throw new UnsupportedOperationException("ReceiptPrintHelper.getFilePreviewUrl");
	}

	/**
	 * 文件（fileUrl 或 inputStream）按页转为 PNG 图片。
	 */
	public static List<byte[]> pdfToPng(InputStream inputStream, String fileUrl, String fileType, String bankCateNum) {
		throw new UnsupportedOperationException("ReceiptPrintHelper.pdfToPng");
	}

	public static String generateUploadPath(String fileName) {
		throw new UnsupportedOperationException("ReceiptPrintHelper.generateUploadPath");
	}

	public static String uploadPngToServer(String fileName, String storeRoute, InputStream inputStream) {
		throw new UnsupportedOperationException("ReceiptPrintHelper.uploadPngToServer");
	}
}
