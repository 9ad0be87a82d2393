/*
 * Builds and saves a grid of manually entered bank balances for a set of accounts over a date
 * range passed in by the opening form. After binding, detailBalanceInit creates one entry row for
 * each account, each of its currencies and each day. Rows that already have a stored
 * bei_bankbalance record are prefilled and marked with isoverride = 1. Saving is gated in
 * beforeDoOperation. afterDoOperation then either asks whether to overwrite the marked rows or
 * goes straight to executeSaveOperation, which persists the balances, returns an isSuccess map to
 * the parent form and closes this one.
 */
package kd.tmc.bei.formplugin.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.BalanceHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 手工维护余额列表
 * 
 */
public class BalanceBatchAddDetail extends AbstractTmcBillEdit  {

	private static final Log logger = LogFactory.getLog(BalanceBatchAddDetail.class);
	private static final String ENTRY_ENTITY = "entryentity";
	/**
	 * Entry field set to 1 for rows that match a stored balance; the same string is reused as the
	 * callback id of the overwrite confirmation.
	 */
	private static final String KEY_OVERRIDE = "isoverride";
	/**
	 * Key of the single entry in the map returned to the parent form; true or false tells the
	 * parent whether the balances were saved.
	 */
	private static final String KEY_SUCCESS = "isSuccess";
	private static final String START_DATE = "startdate";
	private static final String END_DATE = "enddate";
	/**
	 * Resource project name passed to every ResManager.loadKDString call here.
	 */
	private static final String SYSTEM_TYPE = "tmc-bei-formplugin";



	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// The three header balance fields start empty each time the form binds; entry rows get
		// their values from detailBalanceInit below.
		TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"amount",null);
		TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"valibalance",null);
		TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"lstbalance",null);

		// 初始化余额明细数据
		detailBalanceInit();
	}

	/**
	 * 监听金额字段，给可用余额赋值
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 字段名
		String fieldName = e.getProperty().getName();

		// Only amount edits are handled: each changed row's valibalance is overwritten with the
		// new amount, replacing any prefilled available balance.
		if (fieldName.equals("amount")) {
			ChangeData[] changeSet = e.getChangeSet();
			for (ChangeData changeData : changeSet) {
				DynamicObject dataEntity = changeData.getDataEntity();
				dataEntity.set("valibalance", changeData.getNewValue());
			}
			// The values were set directly on the row objects, so the entry grid is refreshed
			// explicitly to show them.
			this.getView().updateView(ENTRY_ENTITY);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();

		// Runs only after the platform save succeeded. Rows flagged isoverride need user
		// confirmation before executeSaveOperation writes them; with no flagged rows it runs at
		// once.
		if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
			// 记录重复项
			DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(ENTRY_ENTITY);

			// 保存已存在数据
			List<DynamicObject> balanceList = new ArrayList<>(10);
			List<String> tipList = new ArrayList<>(10);
			for (DynamicObject entryEntity : entryEntities) {
				if (entryEntity.getInt(KEY_OVERRIDE) == 1) {
					balanceList.add(entryEntity);

					DynamicObject bankAcct = entryEntity.getDynamicObject("accountbank");
					DynamicObject currency = entryEntity.getDynamicObject("currency");
					// Adds one tip line per flagged row, with the account number, the business
					// date as yyyy-MM-dd and the currency name; detailBalanceInit fills
					// accountbank and currency on every row.
					tipList.add(String.format(ResManager.loadKDString("账号%1$s已存在%2$s的%3$s余额。",
							"BalanceBatchAddDetail_0", SYSTEM_TYPE, new Object[0]), bankAcct.getString("number"),
							DateUtils.formatString(entryEntity.getDate("bizdate"), "yyyy-MM-dd"),
							currency.getString("name")));
				}
			}
			if (!balanceList.isEmpty()) {
				StringBuilder stringBuilder = new StringBuilder();
				for (String tip:tipList) {
					stringBuilder.append(tip);
					stringBuilder.append(" \n");
				}
				// 请确认是否覆盖更新？
				stringBuilder.append(ResManager.loadKDString("请确认是否覆盖更新？", "BalanceBatchAddDetail_1",
						SYSTEM_TYPE, new Object[0]));
				// The callback id KEY_OVERRIDE routes the answer to confirmCallBack; answering No
				// leaves the form open and executeSaveOperation is not called.
				this.getView().showConfirm(stringBuilder.toString(), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(KEY_OVERRIDE, this));
			} else {
				executeSaveOperation();
			}
		} else if ("save".equals(operateKey) && !args.getOperationResult().isSuccess()) {

			OperationResult opResult = args.getOperationResult();
			// The default result message is suppressed so that only the summary below appears.
			opResult.setShowMessage(false);
			int entrySize = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY).size();
			List<String> errorMsg = new ArrayList<>(entrySize);

			// Messages are taken from the first validate-error group only and joined one per line.
			List<OperateErrorInfo> allErrorInfo = opResult.getValidateResult().getValidateErrors().get(0)
					.getAllErrorInfo();
			for (OperateErrorInfo errorInfo : allErrorInfo) {
				errorMsg.add(errorInfo.getMessage());
			}
			String errorMsgDetail = String.join("\r\n", errorMsg);
			//共%1$s行分录，保存成功0行，失败%1$s行。
			String title = String.format(ResManager.loadKDString("共%1$s行分录，保存成功0行，失败%1$s行。",
					"BalanceBatchAddDetail_4", SYSTEM_TYPE, new Object[0]), entrySize);
			// The title counts every entry row as failed and none as saved (5 rows give "5 rows, 0
			// saved, 5 failed"), regardless of how many error messages were collected.
			this.getView().showMessage(title, errorMsgDetail, MessageTypes.Default);

		} else if ("cancel".equals(operateKey)) {
			// The reply carries only cancel = true and no isSuccess key.
			this.getView().returnDataToParent(Collections.singletonMap("cancel", true));
			this.getView().close();
		}
	}

	/**
	 * 保存余额操作
	 * 
	 */
	private void executeSaveOperation() {

		Map<String, Boolean> map = new HashMap<>(2);

		List<DynamicObject> saveBalanceList = new ArrayList<>();
		List<DynamicObject> updateBalanceList = new ArrayList<>();
		try {
			DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(ENTRY_ENTITY);
			// The helper receives the entry rows and two empty lists; whatever it places in
			// saveBalanceList is inserted below and whatever it places in updateBalanceList is
			// updated. A KDBizException is logged and sets isSuccess to false, and the writes and
			// the close still follow.
			BalanceHelper.handDoBatchSaveBalanceOperation(entryEntities, saveBalanceList, updateBalanceList);
			map.put(KEY_SUCCESS, true);
		} catch (KDBizException e) {
			logger.error("手工新增余额保存失败 {}", e.getMessage());
			map.put(KEY_SUCCESS, false);
		}
		if (saveBalanceList.size() > 0) {
			SaveServiceHelper.save(saveBalanceList.toArray(new DynamicObject[0]));
		}
		if (updateBalanceList.size() > 0) {
			SaveServiceHelper.update(updateBalanceList.toArray(new DynamicObject[0]));
		}
		// The parent always receives the one-entry isSuccess map, and this form closes on every
		// path.
		this.getView().returnDataToParent(map);
		this.getView().close();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		if ("save".equals(operateKey)) {
			// 分录为空时取消保存
			DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(ENTRY_ENTITY);
			// An empty entry grid cancels the save before it runs, so afterDoOperation never
			// handles a save with no rows.
			if (entryEntities.isEmpty()) {
				// 余额明细信息为空，请确认后保存。
				this.getView().showTipNotification(ResManager.loadKDString("余额明细信息为空，请确认后保存。",
						"BalanceBatchAddDetail_3", SYSTEM_TYPE, new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the overwrite confirmation is handled here; Yes runs the save and closes the form,
		// and any other answer does nothing.
		if (KEY_OVERRIDE.equals(messageBoxClosedEvent.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				executeSaveOperation();
			}
		}

	}
	/**
	 * 初始化余额明细数据
	 * 
	 */
	private void detailBalanceInit() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Start and end dates come in as string custom params startdate and enddate.
		Date startDate = DateFormatUtil.FormatDate((String) formShowParameter.getCustomParam(START_DATE));
		Date endDate = DateFormatUtil.FormatDate((String) formShowParameter.getCustomParam(END_DATE));

		// Equal dates use a single equality filter on bizdate below; otherwise an inclusive range
		// is used.
		boolean isOneDay = startDate.compareTo(endDate) == 0;

		// The accountbank param is a JSON array whose objects each carry fbasedataid.id; the ids
		// are collected into a set, so duplicates collapse.
		JSONArray params = (JSONArray) formShowParameter.getCustomParam("accountbank");
		Set<Long> ids = new HashSet<>(10);
		for (int i = 0; i < params.size(); i++) {
			JSONObject param = params.getJSONObject(i);
			JSONObject baseData = param.getJSONObject("fbasedataid");
			ids.add(baseData.getLong("id"));
		}

		String selectStr = "id, bankaccountnumber, company, currency, bizdate, bank, acctname";
		// Loads the account records by id, including their currency collection, bank and company.
		Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", selectStr,
				new QFilter("id", "in", ids).toArray());

		QFilter qFilter = new QFilter("accountbank", "in", ids);
		if (isOneDay) {
			qFilter.and(new QFilter("bizdate", "=", startDate));
		} else {
			qFilter.and(new QFilter("bizdate", ">=", startDate));
			qFilter.and(new QFilter("bizdate", "<=", endDate));
		}

		// Stored balances are keyed as accountId-currencyId-yyyy-MM-dd. For example, account 101
		// with currency 7 gives "101-7-" followed by the formatted day, and the value map holds
		// the four balance amounts.
		Map<String, Map> existBalances = new HashMap<>(10);
		DataSet ds = QueryServiceHelper.queryDataSet("queryExistBalance", "bei_bankbalance",
				"accountbank.id,currency.id,bizdate,amount,valibalance,freezebalance,lstbalance", qFilter.toArray(),
				null);
		while (ds.hasNext()) {
			Row row = ds.next();
			String key = row.getString("accountbank.id") + "-" + row.getString("currency.id") + "-"
					+ DateUtils.formatString(row.getDate("bizdate"), "yyyy-MM-dd");
			Map<String, BigDecimal> fieldValue = new HashMap<>(4);
			fieldValue.put("amount", row.getBigDecimal("amount"));
			fieldValue.put("valibalance", row.getBigDecimal("valibalance"));
			fieldValue.put("freezebalance", row.getBigDecimal("freezebalance"));
			fieldValue.put("lstbalance", row.getBigDecimal("lstbalance"));
			existBalances.put(key, fieldValue);
		}
		// The DataSet is closed once it has been fully read.
		ds.close();

		List<Map<String, Object>> dataMapList = new ArrayList<>(10);
		// Creates one row per account, per currency, per day from startDate through endDate
		// inclusive; for example, two accounts with two currencies each over three days give 12
		// rows. If endDate is before startDate, the inner loop produces no rows.
		for (DynamicObject account : accounts.values()) {
			DynamicObjectCollection currencies = account.getDynamicObjectCollection("currency");
			for (DynamicObject currency : currencies) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(startDate);
				while (calendar.getTime().compareTo(endDate) <= 0) {
					Map<String, Object> dataMap = new HashMap<>(10);
					dataMap.put("company", account.getDynamicObject("company"));
					dataMap.put("accountbank", account);
					dataMap.put("currency", currency.getDynamicObject("fbasedataid"));
					dataMap.put("bizdate", calendar.getTime());
					dataMap.put("bank", account.getDynamicObject("bank").getString("name"));
					dataMap.put("acctname", account.getString("acctname"));

					// Uses the same key format as the query map, so a hit means a stored balance
					// exists for exactly this account, currency and day.
					String key = account.getString("id") + "-"
							+ currency.getDynamicObject("fbasedataid").getString("id") + "-"
							+ DateUtils.formatString(calendar.getTime(), "yyyy-MM-dd");
					Map<String,BigDecimal> value = existBalances.get(key);
					if (value != null) {
						dataMap.put("amount", value.get("amount"));
						dataMap.put("valibalance", value.get("valibalance"));
						dataMap.put("freezebalance", value.get("freezebalance"));
						dataMap.put("lstbalance", value.get("lstbalance"));
						// Only rows with a stored balance get amounts and the override flag; the
						// others start blank.
						dataMap.put(KEY_OVERRIDE, 1);
					}
					dataMapList.add(dataMap);
					calendar.add(Calendar.DATE, 1);
				}
			}
		}

		// 排序
		dataMapList.sort((m1, m2) -> {
			// Stable sort by day only, so rows on the same day keep the account and currency order
			// the loops produced.
			Date d1 = (Date) m1.get("bizdate");
			Date d2 = (Date) m2.get("bizdate");
			return d1.compareTo(d2);
		});

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The dirty flag is captured before the batch fill and restored after it, so the prefilled
		// rows alone do not change whether the form counts as modified.
		boolean dataChanged = this.getModel().getDataChanged();
		model.beginInit();
		TmcViewInputHelper.batchFillEntity(ENTRY_ENTITY, model, dataMapList);
		model.endInit();
		this.getView().updateView(ENTRY_ENTITY);
		this.getModel().setDataChanged(dataChanged);
	}
}
