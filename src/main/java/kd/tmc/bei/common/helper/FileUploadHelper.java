/*
 * Uploads bytes under a random UUID folder, so two uploads with the same file name do not collide,
 * and returns the path that the file service gives back.
 */
package kd.tmc.bei.common.helper;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;

public class FileUploadHelper {

	/**
	 * 上传文件到回单文件服务器（附件文件服务，目录 /bizType/唯一编号/），返回文件路径。
	 */
	public static String upload(String fileName, byte[] content, String bizType, boolean isReceipt) {
		String path = "/" + bizType + "/" + UUID.randomUUID() + "/" + fileName;
		return FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(content));
	}
}
