package kd.tmc.bei.business.ocr;

/**
 * 影像系统扫描服务。
 */
public interface IScanService {

	/**
	 * 影像系统扫描页面地址；账号、组织为辅助识别提示。
	 */
	String getScanSystem(String clientId, String clientSecret, String imageUrl, String phone, String acctNums, String orgNames);
}
