/*
 * Form plugin for changing the instruction status of payment bill entries. When opened as a new
 * record, it rebuilds the header and entry rows from a serialized source bill passed in the show
 * parameters. Account numbers and amounts on encrypted rows are masked in the display columns.
 * Each row's paydate follows its statusnew value: it is editable and filled only for TS, and
 * cleared and locked otherwise. After a successful submit, the stored bill status is reloaded and
 * the view is refreshed. The base disclaimer class receives the warning texts from getWarnTips and
 * getShortTips.
 */
package kd.tmc.bei.formplugin.banktrans;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryGridSetRowDataConfig;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.disclaimer.AbstractLoadDisclaimerEdit;

/**
 * @Description:单据-指令状态修改
 */
public class PayBillUpdateStatEdit extends AbstractLoadDisclaimerEdit {

	/**
	 * The multi-line confirmation checklist is built only while the bill status is SAVE or SUBMIT;
	 * any other status returns an empty string. Lines are joined with "\r", and the last line has
	 * no trailing separator.
	 */
	protected String getWarnTips() {
		String billStatus = (String)this.getModel().getValue("billstatus");
		String tipMsg = "";
		if(BillStatusEnum.SAVE.getValue().equals(billStatus) || BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
			tipMsg = ResManager.loadKDString("高风险提示-变更状态前需完成如下确认：", "PayBillUpdateStatDisclaimerPlugin_0", "tmc-bei-formplugin", new Object[0])
					.concat("\r");
			tipMsg = tipMsg.concat(ResManager.loadKDString("1. 已完成“同步付款状态”和“查询交易明细”操作，并知悉银行返回的最终状态和交易流水信息。", "PayBillUpdateStatDisclaimerPlugin_1", "tmc-bei-formplugin", new Object[0])).concat("\r");
			tipMsg = tipMsg.concat(ResManager.loadKDString("2. 已完成网银系统交易明细查询，并知悉网银流水信息。", "PayBillUpdateStatDisclaimerPlugin_2", "tmc-bei-formplugin", new Object[0])).concat("\r");
			tipMsg = tipMsg.concat(ResManager.loadKDString("3. 已与银行人工确认最终交易状态。", "PayBillUpdateStatDisclaimerPlugin_3", "tmc-bei-formplugin", new Object[0]));
		}
		return tipMsg;
	}

	/**
	 * Unlike getWarnTips, this single-line tip is returned whatever the bill status is.
	 */
	protected String getShortTips() {
		return ResManager.loadKDString("付款状态只能变更一次，变更成功后不可撤销。", "PayBillUpdateStatDisclaimerPlugin_7", "tmc-bei-formplugin", new Object[0]);
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 关闭时不提示数据变更
		getModel().setDataChanged(false);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// This is set in initialize, before afterBindData fills any rows, so the grid config is
		// already in place when rows are created.
		EntryGrid grid = this.getControl("entrys");
		EntryGridSetRowDataConfig config = new EntryGridSetRowDataConfig();
		config.setAddRowDisabled(false);
		config.setDisabled(true);
		grid.setSetRowDataConfig(config);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Only a new form copies rows from the passed-in bill; an existing record keeps the rows
		// it was loaded with.
		if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			payBillUpdateStatModelBuild();
		}
		this.getView().setVisible(true, "batchfillentry");
		
		// On load, paydate is locked on every row whose statusnew is not TS, which is the same
		// rule setPayDateEnable applies on later edits.
		DynamicObjectCollection entrys = (DynamicObjectCollection)this.getModel().getValue("entrys");
		for(int i = 0; i < entrys.size(); i++) {
			String statusNew = (String) this.getModel().getValue("statusnew", i);
			if(!BeBillStatusEnum.TS.getValue().equals(statusNew)) {
				getView().setEnable(false, i, "paydate");
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		// When the submit succeeds, billstatus is read back from the database so the form shows
		// the stored status. A null or zero primary key skips the reload, but the refresh still
		// runs.
		if (StringUtils.equals(key, "submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
			if(pkValue != null && pkValue != 0) {
				DynamicObject dataFromDB = TmcDataServiceHelper.loadSingle(pkValue, this.getModel().getDataEntityType().getName());
				this.getModel().setValue("billstatus", dataFromDB.get("billstatus"));
			}
    		this.getView().invokeOperation("refresh");
        }
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldName = e.getProperty().getName();
		// Changing the status resets paydate and its enablement row by row, using the row index
		// from each change.
		if("statusnew".equals(fieldName)) {
			ChangeData[] changeSetArr = e.getChangeSet();
			for (ChangeData changeData : changeSetArr) {
				int rowIndex = changeData.getRowIndex();
				Object newValue = changeData.getNewValue();
				setPayDateEnable(rowIndex, (String) newValue);
			}
		} else if("paydate".equals(fieldName)) {
			ChangeData[] changeSetArr = e.getChangeSet();
			
			for (ChangeData changeData : changeSetArr) {
				int rowIndex = changeData.getRowIndex();
				Object newValue = changeData.getNewValue();
				String statusNew = (String) this.getModel().getValue("statusnew", rowIndex);
				if(newValue != null && BeBillStatusEnum.TF.getValue().equals(statusNew)) {
					this.getModel().setValue("paydate", null, rowIndex);
				}
				
				if(newValue == null && BeBillStatusEnum.TS.getValue().equals(statusNew)) {
					Object oldValue = changeData.getOldValue();
					this.getModel().setValue("paydate", oldValue, rowIndex);
				}
			}
			
		}
		
	}
	
	/**
	 * TS sets paydate to the current time and enables it. Any other status, including null, sets
	 * it to null and disables it.
	 */
	private void setPayDateEnable(int rowIndex, String newValue) {
		boolean payDateEnable = false;
		Date payDateValue = null;
		if(BeBillStatusEnum.TS.getValue().equals(newValue)) {
			payDateValue = new Date();
			payDateEnable = true;
		}
		this.getModel().setValue("paydate", payDateValue, rowIndex);
		this.getView().setEnable(payDateEnable, rowIndex, "paydate");
	}
	
	/**
	 * Both custom params must be non-empty, or nothing is built. targetBillEntryStr names the
	 * entity type used to bind the JSON deserializer for targetBillStr.
	 */
	private void payBillUpdateStatModelBuild() {
		IDataModel model = this.getModel();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String targetBillStr = (String)formShowParameter.getCustomParam("targetBillStr");
		String entityName = (String)formShowParameter.getCustomParam("targetBillEntryStr");
		
		if(EmptyUtil.isNotEmpty(targetBillStr) && EmptyUtil.isNotEmpty(entityName)) {
			DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(EntityMetadataCache.getDataEntityType(entityName));
			DcJsonSerializer jser = new DcJsonSerializer(binder);
			DynamicObject targetBill = (DynamicObject) jser.deserializeFromString(targetBillStr, null);
			
			model.setValue("sourcetype", targetBill.get("sourcetype"));
			model.setValue("modifier", targetBill.get("modifier_id"));
			model.setValue("modifytime", targetBill.get("modifytime"));
			Object companyId = targetBill.get("company_id");
			
			// The initLoad page-cache flag limits the company copy to the first build on this
			// page. It is set to "true" at the end, so a later build does not overwrite the
			// company.
			String initLoad = this.getPageCache().get("initLoad");
			if(EmptyUtil.isNoEmpty(companyId) && initLoad == null) {
				model.setValue("company", companyId);
			}
			
			DynamicObjectCollection entrys = (DynamicObjectCollection) targetBill.get("entrys");
			// One new model row is created per source entry. The encryption flag is read first
			// because it decides how the masked payacct and payamt columns are shown.
			for (DynamicObject entry : entrys) {
				int rowIndex = model.createNewEntryRow("entrys");
				Boolean isEncryption = entry.getBoolean("e_isencryption");
				
				model.setValue("e_sourcebillid", entry.get("e_sourcebillid"), rowIndex);
				model.setValue("e_sourcebillno", entry.get("e_sourcebillno"), rowIndex);
				model.setValue("e_supersrcbillid", entry.get("e_supersrcbillid"), rowIndex);
				model.setValue("e_supersrctype", entry.get("e_supersrctype"), rowIndex);
				model.setValue("e_currency", entry.get("e_currency_id"), rowIndex);
				model.setValue("e_isencryption", isEncryption, rowIndex);
				model.setValue("paystatus", entry.get("paystatus"), rowIndex);

				String payAcct = entry.getString("payacct");
				model.setValue("payacct", payAcct, rowIndex);
				model.setValue("enc_payacct", this.getShowEncPayAcct(isEncryption, payAcct), rowIndex);

				DynamicObject currency = (DynamicObject) model.getValue("e_currency", rowIndex);
				// e_currency must be set before this line, because the currency is read back from
				// the model row. The amount is rounded HALF_UP to that currency's amtprecision;
				// for example, 12.345 at precision 2 becomes 12.35.
				BigDecimal payAmt = entry.getBigDecimal("payamt").setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
				model.setValue("payamt", payAmt, rowIndex);
				model.setValue("enc_payamt", this.getShowEncPayAmt(isEncryption, currency, payAmt), rowIndex);

				model.setValue("bankreturnmsg", entry.get("bankreturnmsg"), rowIndex);
				model.setValue("sourceentryid", entry.get("sourceentryid"), rowIndex);
				model.setValue("recuser", entry.get("recuser"), rowIndex);
				model.setValue("recbank",entry.get("recbank"), rowIndex);
			}
			this.getPageCache().put("initLoad", "true");
		}
	}

	/**
	 * Encrypted rows show a fixed "**.**". Otherwise the currency sign is prefixed to the rounded
	 * amount, so a sign "$" with 12.35 gives "$12.35".
	 */
	private String getShowEncPayAmt(Boolean isEncryption, DynamicObject currency, BigDecimal payAmt) {
		if (isEncryption) {
			return "**.**";
		}
		return currency.getString("sign") + payAmt;
	}


	/**
	 * On encrypted rows, an account longer than 8 characters keeps its first and last 4 characters
	 * with "****" between them, so "6222021234567890" becomes "6222****7890". Accounts of 8
	 * characters or fewer, and all unencrypted accounts, are returned unchanged.
	 */
	private String getShowEncPayAcct(Boolean isEncryption, String bankAcctNum) {
		if (isEncryption) {
			if (bankAcctNum.length() > 8) {
				String head = bankAcctNum.substring(0, 4);
				String tail = bankAcctNum.substring(bankAcctNum.length() - 4);
				bankAcctNum = head + "****" + tail;
			}
			return bankAcctNum;
		}
		return bankAcctNum;
	}
}
