package kd.tmc.bei.business.helper;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;

/**
 * 交易明细与业务单据的智能匹配。
 */
public class AutoMatchHelper {

	/**
	 * 按业务类型匹配所选明细，结果以操作批次号 opNumber 存入 cas_autocalresult；有匹配结果时返回 true。
	 * type 为 "pay"（付款）或 "rec"（收款）。
	 */
	public static boolean autoMatch(ListSelectedRowCollection selectedRows, List<MatchBizTypeEnum> bizTypes, String opNumber, String type) {
		throw new UnsupportedOperationException("AutoMatchHelper.autoMatch");
	}

	public static boolean autoMatch(ListSelectedRowCollection selectedRows, MatchBizTypeEnum bizType, String opNumber, String type) {
		throw new UnsupportedOperationException("AutoMatchHelper.autoMatch");
	}
}
