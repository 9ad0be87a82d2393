/*
 * Fills the disclaimer confirmation form for bei_paybillupdatestatus. It gives different warning
 * text and short tips when signing than when acknowledging, and shows the confirmation area only
 * when signing. For the sign operation it requires the user to type the display name of the
 * confirmfield property. Its signing and acknowledging keys, submit and audit, match those of
 * PayBillUpdateStatBasePlugin.
 */
package kd.tmc.bei.formplugin.banktrans;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.formplugin.common.disclaimer.AbstractDisclaimerConfirmPlugin;

public class PayBillUpdateStatDisclaimerPlugin extends AbstractDisclaimerConfirmPlugin{


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 仅签署时显示确认信息区域
        getView().setVisible(super.isSign(), "confirminfoflex");
    }


    @Override
    protected String getEntityNumber() {
        return "bei_paybillupdatestatus";
    }

    @Override
    protected String getSignWarnTips() {
        // Each line is localized on its own and joined with "\r", so translations can change
        // single items without touching the rest.
        return ResManager.loadKDString("高风险提示-变更状态前需完成如下确认：", "PayBillUpdateStatDisclaimerPlugin_0", "tmc-bei-formplugin") + "\r"
                    + ResManager.loadKDString("1. 已完成“同步付款状态”和“查询交易明细”操作，并知悉银行返回的最终状态和交易流水信息。", "PayBillUpdateStatDisclaimerPlugin_1", "tmc-bei-formplugin") + "\r"
                    + ResManager.loadKDString("2. 已完成网银系统交易明细查询，并知悉网银流水信息。", "PayBillUpdateStatDisclaimerPlugin_2", "tmc-bei-formplugin") + "\r"
                    + ResManager.loadKDString("3. 已与银行人工确认最终交易状态。", "PayBillUpdateStatDisclaimerPlugin_3", "tmc-bei-formplugin");
    }

    @Override
    protected String getKnowWarnTips() {
        return ResManager.loadKDString("高风险提示：", "PayBillUpdateStatDisclaimerPlugin_4", "tmc-bei-formplugin") + "\r"
                    + ResManager.loadKDString("您正在审批付款状态变更申请，付款状态将调整为“交易失败”或“交易成功”。", "PayBillUpdateStatDisclaimerPlugin_5", "tmc-bei-formplugin") + "\r"
                    + ResManager.loadKDString("此决策直接影响支付风险控制，请严格审阅变更内容，确保符合公司安全策略和业务要求，状态错误变更可能导致重大经济损失或合规事件。", "PayBillUpdateStatDisclaimerPlugin_6", "tmc-bei-formplugin");
    }

    @Override
    protected String getShortTips() {
        // isSign from the base class picks which tip applies: signing warns that the change can't
        // be undone, and acknowledging states the approver's responsibility.
        if (super.isSign()) {
            return ResManager.loadKDString("付款状态只能变更一次，变更成功后不可撤销。", "PayBillUpdateStatDisclaimerPlugin_7", "tmc-bei-formplugin");
        }
        return ResManager.loadKDString("您的审批将承担决策权责。", "PayBillUpdateStatDisclaimerPlugin_8", "tmc-bei-formplugin");
    }

    @Override
    protected String signOpKey() {
        return "submit";
    }

    @Override
    protected String knowOpKey() {
        return "audit";
    }
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Only the sign operation is checked; other operations go straight on after the base class
        // handling.
        if ("sign".equals(formOperate.getOperateKey())) {
            String confirmContent = (String) this.getModel().getValue("confirmcontent");
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            DynamicProperty property = dataEntityType.getProperty("confirmfield");
            // The expected text is confirmfield's display name in the current locale, and case is
            // ignored when comparing. For example, if the name is "Confirm", typing "confirm"
            // passes, while "Confirmed" or an empty field cancels.
            String localeValue = property.getDisplayName().getLocaleValue();
            if(confirmContent == null || !confirmContent.equalsIgnoreCase(localeValue)){
                this.getView().showTipNotification(ResManager.loadKDString("录入信息不正确，请重新录入。", "UpdateStatConfirmPlugin_0", "tmc-bei-formplugin"));
                args.setCancel(true);
            }

        }
    }
}
