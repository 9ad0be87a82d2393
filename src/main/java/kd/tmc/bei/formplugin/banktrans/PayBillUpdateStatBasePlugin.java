/*
 * Gives the base disclaimer plugin the form bei_updatestat_disclaimer, and treats submit as the
 * signing operation and audit as the acknowledging operation.
 */
package kd.tmc.bei.formplugin.banktrans;

import kd.tmc.fbp.formplugin.common.disclaimer.AbstractDisclaimerShowFormPlugin;

/**
 * 功能描述：变更付款状态前展示免责声明的插件
 */
public class PayBillUpdateStatBasePlugin extends AbstractDisclaimerShowFormPlugin {
    @Override
    protected String getShowFormId() {
        return "bei_updatestat_disclaimer";
    }

    @Override
    protected String signOpKey() {
        return "submit";
    }

    @Override
    protected String knowOpKey() {
        return "audit";
    }
}
