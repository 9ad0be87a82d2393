/*
 * Gives per-detail flags for skipping a check; the returned map is new and presized to the number
 * of ids, and a null list throws on size().
 */
package kd.tmc.bei.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 交易明细扩展字段：按场景判断明细是否跳过KD标识校验。
 */
public class DetailInfoExtFieldsHelper {

	/**
	 * 未注册扩展时没有明细跳过校验，返回空集合。
	 */
	public static Map<Long, Boolean> getExtSkipKDFlagCheck(String scene, List<Long> detailIds) {
		return new HashMap<>(detailIds.size());
	}
}
