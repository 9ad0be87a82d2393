/*
 * Holds fixed bill type ids that are used as shared constants.
 */
package kd.tmc.bei.common.constants;

public class BillTypeConstants {

	/**
	 * 付款单-同名转账付款单的单据类型 id（bd_billtype）
	 */
	public static final Long PAYBILL_SYN = 1L;
}
