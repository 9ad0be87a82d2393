/*
 * Drives the bank balance list. It narrows the filter panel for account-manager navigation, opens
 * linked or entry forms from list operations, and launches bank balance downloads. Each form
 * opened here registers a close callback keyed by its form id, and closedCallBack dispatches on
 * that id. The sync dialog's reply starts a balance query task, and the manual entry forms'
 * isSuccess reply produces a notification and, on success, a list refresh. The page cache entry
 * beforeSelectCompany persists across sync dialog openings so that newly filtered companies can be
 * detected.
 */
package kd.tmc.bei.formplugin.balance;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.bei.common.helper.CreateTaskClientProxyHelper;
import kd.tmc.bei.common.helper.SyncQueryBankAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class BankBalanceList extends AbstractTmcBillBaseList {

	protected boolean disableDoubleClick() {
		return true;
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// 账户管家中点击银行余额、交易明细跳转新开tab时，此tab同样开启账户范围过滤，可按组织、银行账号进行过滤筛选
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		// The helper receives the show parameter, the common filter columns and the page cache, so
		// the filter setup depends on how this list was opened.
		AccountBankHelper.filterContainerInitForAccountManagerTransfer(listShowParameter,
				args.getCommonFilterColumns(), this.getPageCache());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// 手工处理
		switch (operateKey) {
		// 交易明细
		case "transdetail":
			// 校验交易明细权限
            IListView listview = (IListView) getView();
            // Reloads the focused row with only the fields needed for the permission check and the
            // link parameters.
            DynamicObject bankbalanceData = TmcDataServiceHelper
            			.loadSingle(listview.getFocusRowPkId(), "bei_bankbalance", "company,accountbank,currency,bizdate,bank");
            Long companyId = bankbalanceData.getLong("company.id");
			// The user needs either all-org permission or permission on the row's company for
			// bei_transdetail; otherwise a tip is shown and the method returns without opening a
			// form.
			HasPermOrgResult allPermOrg = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "08",
					getView().getFormShowParameter().getAppId(), "bei_transdetail", "47150e89000000ac");
			if (!allPermOrg.hasAllOrgPerm() && !allPermOrg.getHasPermOrgs().contains(companyId)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前组织没有交易明细的查询权限。",
						"BEI-P-301174", "tmc-bei-formplugin", new Object[0]));
				return;
			}
			// 获取明细数据
			Long accountBankId = bankbalanceData.getLong("accountbank.id");
			Long bankId = bankbalanceData.getLong("bank.id");
    		Long currencyId = bankbalanceData.getLong("currency.id");
    		Date bizDate = bankbalanceData.getDate("bizdate");
    		// Opens the linked transaction detail list in a new main tab, passing company and account
    		// ids as one-element lists, bank and currency ids as strings and the day as a yyyy-MM-dd range.
    		ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId("bei_transdetail_linkquery");
			showParameter.setFormId("bos_list");
			showParameter.setCustomParam("source", "bei_bankbalance");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParam("company.id", Collections.singletonList(companyId));
			showParameter.setCustomParam("bank", String.valueOf(bankId));
			showParameter.setCustomParam("accountbank.id", Collections.singletonList(accountBankId));
			showParameter.setCustomParam("currency.id", String.valueOf(currencyId));
			showParameter.setCustomParam("bizdate", Collections.nCopies(2, DateUtils.formatString(bizDate, "yyyy-MM-dd")));
			this.getView().showForm(showParameter);
			break;
			// 逐日录入
		case "addbyhand":
			// Entry forms open only when the preceding operation succeeded; the form id doubles as
			// the close callback id.
			if (args.getOperationResult().isSuccess()) {
				showBalanceAddView("bei_balanceadd_hand");
			}
			break;
			// 批量录入
		case "batchaddbyhand":
			if (args.getOperationResult().isSuccess()) {
				showBalanceAddView("bei_balancebatchadd_base");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		//自定义按钮的key，按钮的编码全部转小写
		if ("barsynbalance".equals(key.toLowerCase(Locale.ENGLISH))) {
			syncBalance();
		}
	}




	/**
	 * 银行余额同步 syncBalance
	 *
	 */
	private void syncBalance() {
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId("bei_synbalance");
		showForm.getOpenStyle().setShowType(ShowType.Modal);
		ControlFilters controlFilters = getControlFilters();
		String appId = getView().getFormShowParameter().getAppId();
		boolean updateFlag = false;
		// The company filter is stored only on the first opening, so every later opening compares
		// against that first value rather than the previous one.
		if (getPageCache().get("beforeSelectCompany") == null) {
			//第一次打开弹窗，把当前过滤的组织存到缓存中
			List<Object> companyFilterList = controlFilters.getFilter("company.id");
			String companyFilterJson = JSON.toJSONString(companyFilterList);
			getPageCache().put("beforeSelectCompany", companyFilterJson);
		} else {
			String companyFilterJson = getPageCache().get("beforeSelectCompany");
			List<Object> beforeCompanyList = JSON.parseArray(companyFilterJson, Object.class);
			List<Object> currentCompanyList = controlFilters.getFilter("company.id");
			//当前过滤的组织列表中不包含之前的组织
			List<Object> addedCompanies = currentCompanyList.stream().filter(e -> !beforeCompanyList.contains(e)).collect(Collectors.toList());
			//新增的组织是否全部为空值
			boolean  allBlank = addedCompanies.stream().allMatch(item -> "".equals(item));
			// updateFlag becomes true only when at least one new entry exists and not all of them
			// are empty strings; stored [1] and current ["",1] leave [""], so the flag stays
			// false.
			if (!EmptyUtil.isEmpty(addedCompanies) && !allBlank) {
				updateFlag = true;
			}
		}
		// The flag and current filters go to the helper together with the dialog parameter before
		// the dialog opens.
		SyncQueryBankAccountHelper.SyncAccount(controlFilters, showForm, appId, "bei_bankbalance", updateFlag);
		showForm.setCloseCallBack(new CloseCallBack(this, "bei_synbalance"));
		getView().showForm(showForm);
	}

	private void showBalanceAddView(String entityName) {
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId(entityName);
		showForm.getOpenStyle().setShowType(ShowType.Modal);
		showForm.setCloseCallBack(new CloseCallBack(this, entityName));
		getView().showForm(showForm);
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent args) {
		super.closedCallBack(args);

		String actionId = args.getActionId();
		if (StringUtils.equals(actionId, "bei_synbalance")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) args.getReturnData();
			// Processing continues only if the reply's close value is the string close; a null or
			// any other reply leaves the list untouched.
			if (map == null || map.get("close") == null || !"close".equals(map.get("close"))) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<Object> accId = (List<Object>) map.get("accId");
			Date startdate = (Date) map.get("startdate");
			Date enddate = (Date) map.get("enddate");

			if (EmptyUtil.isNoEmpty(accId)) {
				// Resolves the account ids as am_acctbank_schedule records; only ids that load
				// contribute their primary keys to accountid.
				Map<Object, DynamicObject> schedules = BusinessDataServiceHelper
						.loadFromCache(accId.toArray(), EntityMetadataCache.getDataEntityType("am_acctbank_schedule"));
				//此处的账户id存成长整型
				Map<String, Object> param = new HashMap<>(8);
				param.put("accountid", schedules.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
				// Dates go to the task as yyyy-MM-dd strings, and the task name carries the
				// current time to the second.
				param.put("startdate", DateUtils.formatString(startdate, "yyyy-MM-dd"));
				param.put("enddate", DateUtils.formatString(enddate, "yyyy-MM-dd"));
				Date queryDate = new Date();
				// 银行余额查询_任务名称
				LocaleString taskName = new LocaleString(ResManager.loadKDString("余额查询%1$s。",
						"BankBalanceList_3", "tmc-bei-formplugin", new Object[]{DateUtils.formatString(queryDate, "yyyy-MM-dd HH:mm:ss")}));
				CreateTaskClientProxyHelper.startQueryTaskByQueryType(param, this.getView(), taskName, QueryTypeEnum.BALANCE.getValue(), false);

			}
			// 已开始下载每日余额，请稍候。
			this.getView().showSuccessNotification(ResManager.loadKDString("已开始下载每日余额，请稍候。",
					"BankBalanceList_0", "tmc-bei-formplugin", new Object[0]));
		} else if ("bei_balanceadd_hand".equals(actionId) || "bei_balancebatchadd_base".equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, Boolean> map = (Map<String, Boolean>) args.getReturnData();
			// A missing or empty reply ends here; a reply without an isSuccess entry matches
			// neither branch below.
			if(EmptyUtil.isEmpty(map)){
				return;
			}
			if (Boolean.TRUE.equals(map.get("isSuccess"))) {
				this.getView().showSuccessNotification(ResManager.loadKDString("余额保存成功。",
						"BankBalanceList_1", "tmc-bei-formplugin", new Object[0]));
				// Refreshes the list so the newly saved balances appear.
				this.getView().invokeOperation("refresh");
			} else if (Boolean.FALSE.equals(map.get("isSuccess"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("余额保存失败。",
						"BankBalanceList_2", "tmc-bei-formplugin", new Object[0]));
			}
		}
	}
}
