package kd.tmc.bei.formplugin.crosstrantype;

import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 系统交叉校验目标实体列表
 */
public class CrossTranTypeList extends AbstractTmcBillBaseList {
}
