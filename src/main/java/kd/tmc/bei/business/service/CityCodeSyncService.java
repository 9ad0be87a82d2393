package kd.tmc.bei.business.service;

import kd.tmc.bei.common.bean.BaseResult;

/**
 * 城市编码同步。
 */
public class CityCodeSyncService {

	/**
	 * 从城市编码来源取省市并保存映射；结果编码见 ResultCodeEnum。
	 */
	public BaseResult<Object> syncCityCode() {
		throw new UnsupportedOperationException("CityCodeSyncService.syncCityCode");
	}
}
