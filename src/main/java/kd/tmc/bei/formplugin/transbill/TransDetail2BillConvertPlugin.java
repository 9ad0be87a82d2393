/*
 * Fills transfer bills after conversion from bei_transdetail records. For each main-entity target,
 * it loads the detail named by sourcebillid and sets payflag from the enabled cas_paymentidentify
 * record of type 1. It then resolves the counterparty account number to a bd_accountbanks record
 * on the first entrys row.
 */
package kd.tmc.bei.formplugin.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.tmc.bei.match.IMatchRuleByAccountService;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 交易明细生成划拨单的转换插件
 */
public class TransDetail2BillConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only target data entities of the main entity type are processed.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject upBill = entity.getDataEntity();

            Long sourceId = upBill.getLong("sourcebillid");
            DynamicObject transDetail = BusinessDataServiceHelper.loadSingle(sourceId, "bei_transdetail");
            // If the source detail no longer exists, the bill is left exactly as converted.
            if (transDetail != null) {
                QFilter payFlagFilter = new QFilter("type", QCP.equals, "1");
                payFlagFilter.and(new QFilter("enable", QCP.equals, "1"));
                DynamicObject payFlag = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentidentify",
                        "id", new QFilter[]{payFlagFilter});
                // payflag is set only when a matching identify record was found, so an absent
                // record leaves any converted value.
                if (EmptyUtil.isNoEmpty(payFlag)) {
                    upBill.set("payflag", payFlag);
                }
                // 根据对方账号oppbanknumber匹配银行账户，账号可由扩展插件替换
                String oppbanknumber = transDetail.getString("oppbanknumber");
                PluginProxy<IMatchRuleByAccountService> pluginProxy =
                        PluginProxy.create(IMatchRuleByAccountService.class,
                                "kd.sdk.tmc.bei.match.IMatchRuleByAccountService");
                // An extension may supply a replacement number. Its first element is used only
                // when the list and that element are non-empty; otherwise the detail's
                // oppbanknumber stays.
                List<String> resultList =
                        pluginProxy.callReplace(matchService -> matchService.replaceAccount(transDetail));
                if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
                    oppbanknumber = resultList.get(0);
                }
                // A blank number skips the account lookup entirely.
                if (StringUtils.isNotBlank(oppbanknumber)) {
                    DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks",
                            new QFilter[]{new QFilter("bankaccountnumber", QCP.equals, oppbanknumber)});
                    if (EmptyUtil.isNoEmpty(account)) {
                        DynamicObjectCollection dynamicObjectCollection = upBill.getDynamicObjectCollection("entrys");
                        // Writes to the first entry row, so the converted bill must already hold
                        // at least one row in entrys.
                        dynamicObjectCollection.get(0).set("subacct", account);

                    }
                }

            }
        }
    }
}
