/*
 * Two fixed, read-only lists of match business types for rule-based workbench processing:
 * PAY_MATCH_BIZ_TYPES holds TRANSDOWN, PAY and AGENTPAY, and REC_MATCH_BIZ_TYPES holds TRANSUP and
 * REC.
 */
package kd.tmc.bei.business.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.tmc.fbp.common.enums.MatchBizTypeEnum;

/**
 * 工作台按规则处理时智能匹配的业务类型。
 */
public class MatchOrBenchConstant {

	public static final List<MatchBizTypeEnum> PAY_MATCH_BIZ_TYPES = Collections.unmodifiableList(
			Arrays.asList(MatchBizTypeEnum.TRANSDOWN, MatchBizTypeEnum.PAY, MatchBizTypeEnum.AGENTPAY));

	public static final List<MatchBizTypeEnum> REC_MATCH_BIZ_TYPES = Collections.unmodifiableList(
			Arrays.asList(MatchBizTypeEnum.TRANSUP, MatchBizTypeEnum.REC));
}
