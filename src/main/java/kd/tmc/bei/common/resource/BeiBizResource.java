/*
 * Returns localised error messages for a failed receipt address lookup and a failed receipt
 * download, loaded by key from tmc-bei-business.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class BeiBizResource {

	public String getGetEreceipturlError() {
		return ResManager.loadKDString("获取电子回单文件地址失败，请检查回单文件。", "BeiBizResource_0", "tmc-bei-business", new Object[0]);
	}

	public String getReceiptDownloadError() {
		return ResManager.loadKDString("电子回单文件下载失败。", "BeiBizResource_1", "tmc-bei-business", new Object[0]);
	}
}
