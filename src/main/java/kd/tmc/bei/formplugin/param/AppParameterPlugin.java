/*
 * Guards the bank-enterprise application parameter form. Before the "donothing" operation it
 * decodes the parameter validation payload and blocks syncing the sensitive parameters bei003,
 * bei009 and bei014 down to subordinates. When bei017 is on, it also requires at least two of
 * bei018 to bei021. "showchangebill" instead opens the sensitive parameter change list in a new
 * tab. propertyChanged reverts any direct edit of the three sensitive parameters, using
 * cancelPropChanged to ignore the change event raised by its own revert.
 */
package kd.tmc.bei.formplugin.param;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.dto.AppParamValidInfo;
import kd.bos.form.plugin.param.groupcontrol.SelectParamConfig;
import kd.bos.list.ListShowParameter;

public class AppParameterPlugin extends AbstractFormPlugin
{

    /**
     * True only while propertyChanged writes back an old value, so the change event raised by that
     * write is ignored instead of reverting again.
     */
    private boolean cancelPropChanged = false;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if (op.getOperateKey().equals("donothing")) {
            if (op.getOption().containsVariable("paramvalid")) {
                String paramValidJson = op.getOption().getVariableValue("paramvalid");
                AppParamValidInfo appParamValidInfo = SerializationUtils.fromJsonString(paramValidJson, AppParamValidInfo.class);
                String itemKey = appParamValidInfo.getItemKey();
                // Only the "syncparams" item is checked, and the block applies if any of the three
                // keys is in the map, whatever its Boolean value.
                if ("syncparams".equals(itemKey)){
                    SelectParamConfig paramConfig = appParamValidInfo.getParamConfig();
                    Map<String, Boolean> syncParams = paramConfig.getSyncParams();
                    //控制参数，付款状态变更控制参数，不允许同步下级操作。请通过流程审批方式处理。
                    if (syncParams.containsKey("bei003") || syncParams.containsKey("bei009") || syncParams.containsKey("bei014")) {
                        args.setCancel(true);
                        args.setCancelMessage(ResManager.loadKDString("付款状态变更控制参数，不允许同步下级操作，请通过流程审批方式处理。", "AppParameterPlugin_1", "tmc-bei-formplugin", new Object[0]));
                    }
                }
            }

            //提交银企的密码格式检查
            boolean bei017 = (boolean)getModel().getValue("bei017");
            if (bei017) {
                boolean bei018 = (boolean) getModel().getValue("bei018");
                boolean bei019 = (boolean) getModel().getValue("bei019");
                boolean bei020 = (boolean) getModel().getValue("bei020");
                boolean bei021 = (boolean) getModel().getValue("bei021");
                boolean result = atLeastTwoTrue(bei018, bei019, bei020, bei021);
                if (!result) {
                    args.setCancel(true);
                    args.setCancelMessage(ResManager.loadKDString("提交银企的密码，密码必须包含格式最少选择2项。", "AppParameterPlugin_0", "tmc-bei-formplugin", new Object[0]));
                }
            }

        } else if ("showchangebill".equals(op.getOperateKey())) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("bd_sensitiveparam_change");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 判断参数里是否有至少两个true。
     */
    private boolean atLeastTwoTrue(boolean bei018,boolean bei019,boolean bei020,boolean bei021){
        // Example: bei018 and bei020 true gives a count of 2 and passes; only bei019 true gives 1
        // and fails.
        int trueCount = 0;
        if (bei018){
            trueCount++;
        }
        if (bei019){
            trueCount++;
        }
        if (bei020){
            trueCount++;
        }
        if (bei021){
            trueCount++;
        }
        return trueCount>=2;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (cancelPropChanged)
            return;
        String key = e.getProperty().getName();
        //如果是下面参数不允许修改
        if ("bei003".equals(key) || "bei014".equals(key) || "bei009".equals(key)) {
            // Only the first change-set entry's old value is restored.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            cancelPropChanged = true;
            this.getModel().setValue(key, oldValue);
            cancelPropChanged = false;
            IFormView parentView = getView().getParentView();
            parentView.showTipNotification(ResManager.loadKDString("敏感参数修改需走敏感参数变更流程。", "AppParameterPlugin_2", "tmc-bei-formplugin", new Object[0]));
            // The tip is raised on the parent view, so the parent's pending actions are sent along
            // with this view's response to reach the client.
            this.getView().sendFormAction(parentView);
        }
    }
}
