/*
 * Writes a cas_flowconfirmlog row of type notice for each transaction detail found, stamped with
 * the current user and one shared time.
 */
package kd.tmc.bei.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 流水确认日志。
 */
public class CasFlowConfirmLogHelper {

	/**
	 * 每条交易明细记一条通知认领日志。
	 */
	public static void saveNoticeLog(List<Long> detailIds) {
		// Ids that match no detail produce no log, because the array is sized from the query
		// result and not from detailIds.
		DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "id,billno",
				new QFilter[]{new QFilter("id", QCP.in, detailIds)});
		long userId = RequestContext.get().getCurrUserId();
		// One Date is taken once, so every log in the batch carries the same time.
		Date now = new Date();
		DynamicObject[] logs = new DynamicObject[details.size()];
		for (int i = 0; i < logs.length; i++) {
			logs[i] = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_flowconfirmlog"));
			logs[i].set("detailid", details.get(i).getLong("id"));
			logs[i].set("billno", details.get(i).getString("billno"));
			logs[i].set("optype", "notice");
			logs[i].set("operator", userId);
			logs[i].set("optime", now);
		}
		// All logs are saved in one call; an id list that finds nothing saves an empty array.
		SaveServiceHelper.save(logs);
	}
}
