// Replacement of the maker's shared library: the disclaimer form; shows the warnings and returns the confirmation to the form that opened it.
package kd.tmc.fbp.formplugin.common.disclaimer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractDisclaimerConfirmPlugin extends AbstractFormPlugin {

    /** Custom parameter: true when the disclaimer is for signing, false for acknowledging. */
    public static final String IS_SIGN = "isSign";
    /** Key of the confirmed operation in the returned map (beside entityNumber). */
    public static final String OPERATE_KEY = "operateKey";

    protected abstract String getEntityNumber();

    protected abstract String getSignWarnTips();

    protected abstract String getKnowWarnTips();

    protected abstract String getShortTips();

    protected abstract String signOpKey();

    protected abstract String knowOpKey();

    protected boolean isSign() {
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_SIGN));
    }

    /** Shows the signing or acknowledging warnings in label warntips and the short tip in label shorttips. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label warnTips = getControl("warntips");
        warnTips.setText(isSign() ? getSignWarnTips() : getKnowWarnTips());
        Label shortTips = getControl("shorttips");
        shortTips.setText(getShortTips());
    }

    /**
     * The confirm operation (sign or know) ran, so the subclass's beforeDoOperation checks passed: the
     * confirmed operation key goes back to the parent form and this form closes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("sign".equals(args.getOperateKey()) || "know".equals(args.getOperateKey())) {
            Map<String, Object> confirmation = new HashMap<>(2);
            confirmation.put("entityNumber", getEntityNumber());
            confirmation.put(OPERATE_KEY, isSign() ? signOpKey() : knowOpKey());
            getView().returnDataToParent(confirmation);
            getView().close();
        }
    }
}
