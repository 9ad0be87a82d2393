package kd.tmc.bei.business.helper;

import java.util.List;
import java.util.Map;

/**
 * 收款通知认领。
 */
public class RecClaimHelper {

	/**
	 * 按每条明细的接收人（usergroupids、orgids、roleids、userids）发送认领通知消息。
	 */
	public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String noticeType) {
		throw new UnsupportedOperationException("RecClaimHelper.sendClaimNoticeMessage");
	}

	/**
	 * 选定的认领用户、用户组、角色中是否存在可用用户。
	 */
	public static boolean checkEnableUserExist(Map<String, Object> noticeData) {
		throw new UnsupportedOperationException("RecClaimHelper.checkEnableUserExist");
	}

	/**
	 * 写入明细的生效规则名称。
	 */
	public static void updateRuleName(Map<Object, String> idRuleNameMap) {
		throw new UnsupportedOperationException("RecClaimHelper.updateRuleName");
	}
}
