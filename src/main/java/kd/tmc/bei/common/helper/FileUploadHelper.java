package kd.tmc.bei.common.helper;

public class FileUploadHelper {

	/**
	 * 上传文件到回单文件服务器，返回文件路径。
	 */
	public static String upload(String fileName, byte[] content, String bizType, boolean isReceipt) {
		throw new UnsupportedOperationException("FileUploadHelper.upload");
	}
}
