/*
 * Reads a JVM system property; any value other than true, ignoring case, turns sending off.
 */
package kd.tmc.bei.common.helper;

public class ExtendConfigHelper {

	/**
	 * 通知认领后是否发送认领消息，取系统参数 bei.claim.sendmsg，默认发送。
	 */
	public static boolean shouldSendClaimMsg() {
		return Boolean.parseBoolean(System.getProperty("bei.claim.sendmsg", "true"));
	}
}
