/*
 * Starts a bank query by saving one sch_task record built from the given values.
 */
package kd.tmc.bei.common.helper;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 启动银行查询任务。
 */
public class CreateTaskClientProxyHelper {

	/**
	 * 任务以调度任务记录（sch_task）启动：任务名称、查询类型（type）、参数（JSON）和启动时间。
	 */
	public static void startQueryTaskByQueryType(Map<String, Object> param, IFormView view, LocaleString taskName,
			String queryType, boolean isShowProgress) {
		DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType("sch_task"));
		task.set("name", taskName.getLocaleValue());
		task.set("type", queryType);
		// param is stored as JSON text written by fastjson; the balance test reads accountid,
		// startdate and enddate back from it.
		task.set("param", JSON.toJSONString(param));
		// The start time is the server's current time when the record is built.
		task.set("starttime", new Date());
		SaveServiceHelper.save(new DynamicObject[]{task});
	}
}
