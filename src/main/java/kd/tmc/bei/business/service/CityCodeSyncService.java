/*
 * Synchronises the city-code mapping entity from a JSON source whose address is the system
 * property bei.citycode.url. syncCityCode fetches the province list, indexes all stored mappings
 * by city code, then updates or creates one row per city, saves every touched row in one call and
 * returns a success result with the count. A failed fetch or parse returns an error result before
 * anything is loaded or saved.
 */
package kd.tmc.bei.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.utils.HttpClientUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.bean.BaseResult;
import kd.tmc.bei.common.enums.ResultCodeEnum;

/**
 * 城市编码同步。
 */
public class CityCodeSyncService {

	/** 城市编码来源地址的系统参数。 */
	private static final String URL_PROPERTY = "bei.citycode.url";

	private static final String ENTITY = "bei_citycodemapping";

	/**
	 * 从城市编码来源取省市（[{code, name, cities: [{code, name}]}]），按城市编码新增或更新映射；结果编码见 ResultCodeEnum。
	 */
	public BaseResult<Object> syncCityCode() {
		JSONArray provinces;
		try {
			// Any exception from fetching or parsing becomes an ERROR result that carries the
			// exception message.
			provinces = JSON.parseArray(HttpClientUtil.doGet(new HttpGet(System.getProperty(URL_PROPERTY)), Collections.emptyMap(), "30000"));
		} catch (Exception e) {
			return new BaseResult<>(ResultCodeEnum.ERROR.getCode(), ResManager.loadKDString("获取省市信息失败：%s",
					"CityCodeSyncService_0", "tmc-bei-business", e.getMessage()));
		}
		// Stored rows are keyed by citycode; if two stored rows share a code, the one loaded later
		// wins.
		Map<String, DynamicObject> stored = new HashMap<>();
		for (DynamicObject mapping : BusinessDataServiceHelper.load(ENTITY, "provincecode,provincename,citycode,cityname", new QFilter[0])) {
			stored.put(mapping.getString("citycode"), mapping);
		}
		List<DynamicObject> saves = new ArrayList<>();
		for (int i = 0; i < provinces.size(); i++) {
			JSONObject province = provinces.getJSONObject(i);
			JSONArray cities = province.getJSONArray("cities");
			// A province without a cities array contributes nothing.
			for (int j = 0; cities != null && j < cities.size(); j++) {
				JSONObject city = cities.getJSONObject(j);
				// The city code is the only match key; province code, province name and city name
				// are overwritten on every run, so renames in the source carry over.
				DynamicObject mapping = stored.get(city.getString("code"));
				if (mapping == null) {
					mapping = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
					mapping.set("citycode", city.getString("code"));
				}
				mapping.set("provincecode", province.getString("code"));
				mapping.set("provincename", province.getString("name"));
				mapping.set("cityname", city.getString("name"));
				saves.add(mapping);
			}
		}
		// Stored mappings whose code no longer appears in the source are neither updated nor
		// deleted.
		SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		// The count is the number of cities processed, e.g. two provinces with 3 and 4 cities give
		// 7.
		return new BaseResult<>(ResultCodeEnum.SUCCESS.getCode(), ResManager.loadKDString("获取省市信息成功，共%s个城市。",
				"CityCodeSyncService_1", "tmc-bei-business", saves.size()));
	}
}
