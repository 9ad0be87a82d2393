// Replacement of the maker's shared library: before the signing or acknowledging operation, shows the disclaimer form and runs the operation once it is confirmed.
package kd.tmc.fbp.formplugin.common.disclaimer;

import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;

public abstract class AbstractDisclaimerShowFormPlugin extends AbstractBillPlugIn {

    private static final String CALLBACK_ID = "disclaimer";
    /** Page-cache key holding the operation key the disclaimer form confirmed. */
    private static final String CONFIRMED = "disclaimerConfirmed";

    protected abstract String getShowFormId();

    protected abstract String signOpKey();

    protected abstract String knowOpKey();

    /**
     * The signing or acknowledging operation is cancelled and the disclaimer form opens modally, told by the
     * custom parameter isSign which of the two it is; the confirmed rerun of the operation goes through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (!operateKey.equals(signOpKey()) && !operateKey.equals(knowOpKey())) {
            return;
        }
        if (operateKey.equals(getPageCache().get(CONFIRMED))) {
            getPageCache().remove(CONFIRMED);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getShowFormId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(AbstractDisclaimerConfirmPlugin.IS_SIGN, operateKey.equals(signOpKey()));
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ID));
        getView().showForm(parameter);
        args.setCancel(true);
    }

    /** The disclaimer form returns the confirmed operation key; that operation is run again. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (CALLBACK_ID.equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            String operateKey = (String) ((Map<?, ?>) e.getReturnData()).get(AbstractDisclaimerConfirmPlugin.OPERATE_KEY);
            getPageCache().put(CONFIRMED, operateKey);
            getView().invokeOperation(operateKey);
        }
    }
}
