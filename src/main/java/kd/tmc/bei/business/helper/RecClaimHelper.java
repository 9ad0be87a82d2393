/*
 * Handles claim notices for receipt details. sendClaimNoticeMessage resolves each detail's
 * recipients to enabled users and sends one message per detail; checkEnableUserExist looks only at
 * groups and roles; updateRuleName writes rule names back. memberFilter and members turn group and
 * role ids into user ids through the users field, and enabled() is the shared enable = 1 filter.
 */
package kd.tmc.bei.business.helper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.message.MessageServiceHelper;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收款通知认领。
 */
public class RecClaimHelper {

	/**
	 * 按每条明细的接收人（usergroupids、orgids、roleids、userids）给其中可用的用户各发一条认领通知消息。
	 */
	public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String noticeType) {
		for (Map.Entry<Object, Map<String, List<Object>>> claim : claimTypeMap.entrySet()) {
			Map<String, List<Object>> type = claim.getValue();
			// A user qualifies through a group or role, a listed user id or an org; this OR is
			// combined with the enabled filter, so only enabled users receive the message.
			QFilter receiver = memberFilter(type).or(new QFilter("id", QCP.in, type.get("userids")))
					.or(new QFilter("org", QCP.in, type.get("orgids")));
			List<Long> receivers = QueryServiceHelper.query("bos_user", "id", new QFilter[]{receiver, enabled()})
					.stream().map(u -> u.getLong("id")).collect(Collectors.toList());
			// The key is converted through its string form, so a Long or a String key such as
			// "1001" both give 1001L.
			Long detailId = Long.valueOf(claim.getKey().toString());
			DynamicObject detail = QueryServiceHelper.queryOne("bei_transdetail_cas", "billno",
					new QFilter[]{new QFilter("id", QCP.equals, detailId)});
			// Each detail gets one message that points at its record in bei_transdetail_cas.
			MessageServiceHelper.sendMessage(noticeType,
					ResManager.loadKDString("认领通知", "RecClaimHelper_0", "tmc-bei-business"),
					ResManager.loadKDString("交易明细%s待认领，请及时认领。", "RecClaimHelper_1", "tmc-bei-business",
							detail.getString("billno")),
					receivers, "bei_transdetail_cas", detailId);
		}
	}

	/**
	 * 选定了认领用户组或角色时，其中是否存在可用状态的用户。
	 */
	public static boolean checkEnableUserExist(Map<String, Object> noticeData) {
		// With neither groups nor roles chosen the result is true, even when only users or orgs
		// were chosen.
		if (EmptyUtil.isEmpty(noticeData.get("usergroupids")) && EmptyUtil.isEmpty(noticeData.get("roleids"))) {
			return true;
		}
		return QueryServiceHelper.exists("bos_user", new QFilter[]{memberFilter(noticeData), enabled()});
	}

	/**
	 * 写入明细的生效规则名称。
	 */
	public static void updateRuleName(Map<Object, String> idRuleNameMap) {
		// Details are loaded by the map's keys and each name is looked up by getPkValue(), so the
		// keys must have the same type as the primary keys or the lookup yields null.
		DynamicObject[] details = BusinessDataServiceHelper.load(idRuleNameMap.keySet().toArray(),
				EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
		for (DynamicObject detail : details) {
			detail.set("rulesname", idRuleNameMap.get(detail.getPkValue()));
		}
		SaveServiceHelper.save(details);
	}

	/** 用户组、角色下的用户。 */
	private static QFilter memberFilter(Map<String, ?> data) {
		// Group members come first and role members are appended; a user found through both
		// appears twice, which the in filter does not mind.
		List<Object> userIds = members("bos_usergroup", data.get("usergroupids"));
		userIds.addAll(members("perm_role", data.get("roleids")));
		return new QFilter("id", QCP.in, userIds);
	}

	private static List<Object> members(String entity, Object ids) {
		return QueryServiceHelper.query(entity, "users.fbasedataid", new QFilter[]{new QFilter("id", QCP.in, ids)})
				.stream().map(o -> o.get("users.fbasedataid")).collect(Collectors.toList());
	}

	private static QFilter enabled() {
		return new QFilter("enable", QCP.equals, "1");
	}
}
