/*
 * Collects the start date, end date and bank accounts of a batch balance entry. OK opens the entry
 * form (BalanceBatchAddDetail) with them as that form reads them; when the entry form closes with
 * data, the data goes on to the form that opened this one and this one closes.
 */
package kd.tmc.bei.formplugin.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 批量录入余额条件
 *
 */
public class BalanceBatchAddBase extends AbstractFormPlugin {

	private static final String BTN_OK = "btnok";
	private static final String DETAIL_FORM = "bei_balancebatchadd_detail";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
			return;
		}
		Date startDate = (Date) this.getModel().getValue("startdate");
		Date endDate = (Date) this.getModel().getValue("enddate");
		DynamicObjectCollection accounts = (DynamicObjectCollection) this.getModel().getValue("accountbank");
		if (startDate == null || endDate == null || accounts.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写开始日期、结束日期和银行账号。",
					"BalanceBatchAddBase_0", "tmc-bei-formplugin", new Object[0]));
			return;
		}
		// 明细界面按 fbasedataid.id 读取账号
		JSONArray accountBank = new JSONArray();
		for (DynamicObject account : accounts) {
			accountBank.add(new JSONObject(Collections.singletonMap("fbasedataid",
					Collections.singletonMap("id", account.getDynamicObject("fbasedataid").getPkValue()))));
		}
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId(DETAIL_FORM);
		showForm.getOpenStyle().setShowType(ShowType.Modal);
		showForm.setCustomParam("startdate", DateUtils.formatString(startDate, "yyyy-MM-dd"));
		showForm.setCustomParam("enddate", DateUtils.formatString(endDate, "yyyy-MM-dd"));
		showForm.setCustomParam("accountbank", accountBank);
		showForm.setCloseCallBack(new CloseCallBack(this, DETAIL_FORM));
		this.getView().showForm(showForm);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (DETAIL_FORM.equals(e.getActionId()) && e.getReturnData() != null) {
			this.getView().returnDataToParent(e.getReturnData());
			this.getView().close();
		}
	}
}
