// Replacement of the maker's shared library: bill edit base showing the disclaimer texts on its own form.
package kd.tmc.fbp.formplugin.common.disclaimer;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.Label;

public abstract class AbstractLoadDisclaimerEdit extends AbstractBillPlugIn {

    protected abstract String getWarnTips();

    protected abstract String getShortTips();

    /** Shows the warnings in label warntips and the short tip in label shorttips. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label warnTips = getControl("warntips");
        warnTips.setText(getWarnTips());
        Label shortTips = getControl("shorttips");
        shortTips.setText(getShortTips());
    }
}
