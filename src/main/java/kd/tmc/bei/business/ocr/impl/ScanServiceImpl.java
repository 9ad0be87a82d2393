package kd.tmc.bei.business.ocr.impl;

import java.io.InputStream;

import kd.tmc.bei.business.ocr.IScanService;

public class ScanServiceImpl implements IScanService {

	@Override
	public String getScanSystem(String clientId, String clientSecret, String imageUrl, String phone, String acctNums, String orgNames) {
		throw new UnsupportedOperationException("ScanServiceImpl.getScanSystem");
	}

	/**
	 * 从影像系统取回文件 fileId 的内容。
	 */
	public static InputStream getImage(String clientId, String clientSecret, String imageUrl, String phone, String fileId) {
		throw new UnsupportedOperationException("ScanServiceImpl.getImage");
	}
}
