/*
 * Drives a list of passive payment transaction details (entity bei_intelpay). From that list the
 * user can generate business bills, match them to existing bills, write them off or track them
 * down. Selecting a tab stores its key in the page cache, and setFilter reads that key to limit
 * rows by receredtype. afterDoOperation sends each successful operation key to its own handler and
 * passes it a fresh global id as the batch number, which links auto-match results in
 * cas_autocalresult to the confirm form opened later. Modal forms report back through
 * closedCallBack, which sends manual entry results to handMatch or handMergeMatch. Mixed outcomes
 * are shown by showOperationResultMulti, which also stores the serialized OperationResult in the
 * page cache under "operationresult".
 */
package kd.tmc.bei.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.tmc.bei.business.common.MatchOrBenchConstant;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoWriteOffHelper;
import kd.tmc.bei.business.helper.DetailManualMatchHelper;
import kd.tmc.bei.business.helper.DetailManualWriteOffHelper;
import kd.tmc.bei.business.helper.WorkBenchHelper;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.bei.common.constants.BillTypeConstants;
import kd.tmc.bei.common.enums.TabRecordStatusEnum;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 被动付款办理工作台
 */
public class PassivePayWorkbenchList extends AbstractListPlugin {

    /**
     * Only handMergeMatch writes to this logger, once for each merge group before it runs
     * pushandsavemerge.
     */
    private static Log logger = LogFactory.getLog(PassivePayWorkbenchList.class);

    /**
     * handMatch compares this with the "handleBill" value returned by the manual entry form. On a
     * match, auto-match is narrowed to the TRANSDOWN business type only, and every other value
     * uses PAY and AGENTPAY.
     */
    private static final String DOWN_BILL = "downbill";

    @Override
    public void registerListener(EventObject e) {
        // The parent registers its listeners first. tabChange then attaches the tab listener, so
        // every later tab click reaches the plugin.
        super.registerListener(e);
        tabChange();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The "isClean" custom parameter of the show parameter is compared as the string "true",
        // so a missing parameter or any other value keeps the configured defaults. When it is set,
        // the company name filter gets an empty string and bizdate gets null, which clears both
        // default values.
        String isClean = (String) getView().getFormShowParameter().getCustomParam("isClean");
        if ("true".equals(isClean)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilter.getFieldName();
                if ("company.name".equals(fieldName)) {
                    commonFilter.setDefaultValue("");
                } else if ("bizdate".equals(fieldName)) {
                    commonFilter.setDefaultValue(null);
                }
            }
        }
        // This runs whether or not isClean is set, and it runs after the clearing loop, so nothing
        // the helper sets on the common filter columns is reset by that loop.
        WorkBenchHelper.setTraceFilter(getView().getFormShowParameter(), args.getCommonFilterColumns());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The tab listener in tabChange writes tabKey. Before any tab has been clicked it is null,
        // and the list then shows the Pending (to be recorded) rows, the same as the "norecord"
        // tab.
        String tabKey = getPageCache().get("tabKey");
        QFilter receredQf = null;
        if (tabKey == null) {
            //记账状态（默认→待记账）
            receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.Pending.getValue());
        } else {
            switch (tabKey) {
                case "alrecord":
                    receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.ACCOUNTED.getValue());
                    break;
                case "norecord":
                    receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.Pending.getValue());
                    break;
                case "noneedrecord":
                    receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.NOCONFIRM.getValue());
                    break;
                // A tab key other than the three known ones leaves receredQf null, so no
                // receredtype condition is built for it.
                default:
                    break;
            }
        }
        e.getQFilters().add(receredQf);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Clicks on the header bill number (recedbillnumber) and on the entry bill number
        // (e_recedbillnumber) are both handled here. Cancelling the default hyperlink action lets
        // the plugin choose which form to open.
        if ("recedbillnumber".equals(fieldName) || "e_recedbillnumber".equals(fieldName)) {
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            // This needs a current row with a primary key. Without one, an error notification is
            // shown and nothing is loaded.
            if (selectedRow == null || selectedRow.getPrimaryKeyValue() == null) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "PassivePayWorkbenchList_31", "tmc-bei-formplugin"));
                return;
            }
            // Only the header bill number and the generated-bill entry fields are loaded, which is
            // enough to choose the target form and its id.
            DynamicObject detailData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bei_intelpay", "id,recedbillnumber,recedbillentry.e_recedbilltype,recedbillentry.e_recedbillnumber,recedbillentry.e_recedbillid");
            // Finds the entry row whose primary key is the clicked entry's key. When no entry row
            // matches, the header-level branch below is used instead.
            DynamicObject recedbill = detailData.getDynamicObjectCollection("recedbillentry")
                    .stream().filter(o -> selectedRow.getEntryPrimaryKeyValue().equals(o.getPkValue())).findFirst().orElse(null);
            if (recedbill != null) {
                // A cas_paybill whose billtype equals BillTypeConstants.PAYBILL_SYN opens in the
                // cas_paybill_synonym form. Any other bill type, or a paybill that is not found,
                // falls through to open the form named by e_recedbilltype.
                if ("cas_paybill".equals(recedbill.getString("e_recedbilltype"))) {
                    DynamicObject bizBill = QueryServiceHelper.queryOne("cas_paybill", "id,billtype", new QFilter("billno", QCP.equals, recedbill.getString("e_recedbillnumber")).toArray());
                    if (bizBill != null) {
                        long billtype = bizBill.getLong("billtype");
                        if (BillTypeConstants.PAYBILL_SYN.equals(billtype)) {
                            viewBill("cas_paybill_synonym", recedbill.getLong("e_recedbillid"));
                            return;
                        }
                    }
                }
                viewBill(recedbill.getString("e_recedbilltype"), recedbill.getLong("e_recedbillid"));
                return;
            } else {
                // With no matching entry row, the header bill number decides the path. A non-blank
                // number is looked up in cas_paybill by billno, and only the synonym bill type is
                // opened directly. A blank number triggers a search for a BOTP target paybill.
                String billNumber = detailData.getString("recedbillnumber");
                if (billNumber != null && billNumber.trim().length() > 0) {
                    DynamicObject bizBill = QueryServiceHelper.queryOne("cas_paybill", "id,billtype", new QFilter("billno", QCP.equals, billNumber).toArray());
                    if (bizBill != null) {
                        long billtype = bizBill.getLong("billtype");
                        if (BillTypeConstants.PAYBILL_SYN.equals(billtype)) {
                            viewBill("cas_paybill_synonym", bizBill.getPkValue());
                            return;
                        }
                    }
                } else {
                    // Looks for the cas_paybill pushed from this detail, passing
                    // "bei_transdetail_cas" and the detail's primary key to
                    // TmcBotpHelper.getTargetBill. A found bill opens as a plain cas_paybill.
                    DynamicObject payBill = TmcBotpHelper.getTargetBill("bei_transdetail_cas", detailData.getPkValue(), "cas_paybill");
                    if (payBill != null) {
                        viewBill("cas_paybill", payBill.getPkValue());
                        return;
                    }
                }
                // Reached when nothing could be opened directly: a header number that is not a
                // synonym paybill, or no BOTP target. The list's own "trackdown" operation then
                // runs with botp_track_edit_status set to "true".
                OperateOption option = OperateOption.create();
                option.setVariableValue("botp_track_edit_status", "true");
                getView().invokeOperation("trackdown", option);
            }
        }
    }

    /**
     * Opens any bill by form id and primary key in EDIT status, in a new main-window tab. All
     * branches of the hyperlink handler use this method.
     */
    private void viewBill(String formId, Object pkValue) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId(formId);
        showParameter.setPkId(pkValue);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    //处理tab点击事件
    private void tabChange() {
        // Each tab key writes its TabRecordStatusEnum value into the "recordbotn" model field. The
        // key goes into the page cache before "refresh" runs, so setFilter already sees the new
        // tab when the list reloads.
        Tab tab = this.getControl("recordstatustab");
        tab.addTabSelectListener(tabSelectEvent -> {
            String tabKey = tabSelectEvent.getTabKey();
            if ("norecord".equals(tabKey)) {
                this.getModel().setValue("recordbotn", TabRecordStatusEnum.NORECORD.getValue());
            }
            if ("alrecord".equals(tabKey)) {
                this.getModel().setValue("recordbotn", TabRecordStatusEnum.ALRECORD.getValue());
            }
            if ("noneedrecord".equals(tabKey)) {
                this.getModel().setValue("recordbotn", TabRecordStatusEnum.NONEEDRECORD.getValue());
            }
            this.getPageCache().put("tabKey", tabSelectEvent.getTabKey());
            this.getView().invokeOperation("refresh");
        });
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Sets batchop_batchsize to "0" on every operation started from this list, before any
        // key-specific handling.
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        BillList list = getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Exporting by selected fields needs at least one selected row; otherwise the operation is
        // cancelled with a tip.
        if ("exportlistbyselectfields".equals(operate.getOperateKey()) && selectedRows.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RecWorkbenchList_14", "tmc-bei-formplugin"));
            args.setCancel(true);
        } else if ("manualmatch".equals(operate.getOperateKey())) {
            //手工匹配 校验所选明细单据是否同主体
            DetailManualMatchHelper.verifySameOrg(selectedRows, "bei_intelpay", this.getView(), args);
        } else if ("handwriteoff".equals(operate.getOperateKey())) {
            // For handwriteoff, the rows currently selected in the list are added to the
            // operation's selected data, so the operation works on the same rows the write-off
            // form later reads from the list.
            args.getListSelectedData().addAll(selectedRows);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The selection is read again after the operation, so handlers below work on whatever rows
        // are still selected in the list at this point.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        BillList list = getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();

        //业务操作
        if (operationResult != null && operationResult.isSuccess()) {
            // A new global long id, as a string, becomes the batch number of this operation. The
            // auto-match and auto write-off helpers tag their results with it, and the result and
            // confirm forms receive it as "thisOpnumber".
            String thisOpnumber = DB.genGlobalLongId() + "";
            switch (operateKey) {
                case "dorule":
                    ruleEntry(selectedRows, thisOpnumber);
                    break;
                case "automatch":
                    matchEntry(selectedRows, thisOpnumber);
                    break;
                case "autowriteoff":
                    writeOffEnter(selectedRows, thisOpnumber);
                    break;
                case "rulesetting":
                    ListShowParameter showPara = new ListShowParameter();
                    showPara.setBillFormId("cas_recpayrule");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showPara);
                    break;
                case "matchrulesetting":
                    ListShowParameter matchRuleShowPara = new ListShowParameter();
                    matchRuleShowPara.setBillFormId("cas_smartmatch");
                    matchRuleShowPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(matchRuleShowPara);
                    break;
                case "dohand":
                case "handmerge":
                    // Manual generation (dohand) and merged generation (handmerge) share the same
                    // checks. The first detail that fails a check stops the whole operation with a
                    // tip, and no form opens.
                    if (selectedRows.isEmpty()) {
                        return;
                    }
                    Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                    QFilter qFilter = new QFilter("id", QCP.in, selectedPks);
                    DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay", "id,claimnoticebillno,billno,oppbanknumber,accountbank,kdretflag,writeoffstatus", qFilter.toArray());

                    List<Long> ids = transDetails.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                    // The "payhand" scene decides, for each detail id, whether the KD flag check
                    // may be skipped.
                    Map<Long, Boolean> kdFlagCheckMap = DetailInfoExtFieldsHelper.getExtSkipKDFlagCheck("payhand", ids);

                    if (transDetails != null && transDetails.size() > 0) {
                        for (DynamicObject transDetail : transDetails) {
                            if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                                getView().showTipNotification(String.format(ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。", "PassivePayWorkbenchList_34", "tmc-bei-formplugin"), transDetail.getString("billno")));
                                return;
                            }
                            // A detail missing from the skip map counts as false, so its KD flag
                            // still blocks it.
                            boolean skipKDFlag = kdFlagCheckMap.get(transDetail.getLong("id")) != null ? kdFlagCheckMap.get(transDetail.getLong("id")) : false;
                            if (EmptyUtil.isNotEmpty(transDetail.getString("kdretflag")) && !skipKDFlag) {
                                getView().showTipNotification(ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。", "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")}));
                                return;
                            }
                            String writeOffStatus = transDetail.getString("writeoffstatus");
                            // A blank write-off status or the INIT value passes. Any other status
                            // means the detail has write-off activity and blocks generation.
                            if (EmptyUtil.isNotBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus) ) {
                                getView().showTipNotification(ResManager.loadKDString("请选择未核销的数据执行操作。", "RecWorkbenchList_49", "tmc-bei-formplugin"));
                                return;
                            }
                        }
                    }
                    // This is checked only after the per-row checks, so a claim-notice, KD-flag or
                    // write-off tip shows first even when the "alrecord" tab is active.
                    if (currentTabIsAlrecord()) {
                        getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。", "PassivePayWorkbenchList_2", "tmc-bei-formplugin"));
                        return;
                    }
                    String oppBankNumber = null;
                    Long accountBankId = null;
                    Set<Long> accountBankIdSet = null;
                    if (transDetails != null && transDetails.size() > 0) {
                        // 获取所选交易明细的对方账号
                        Set<String> oppBankNumberSet = transDetails.stream().filter(t -> EmptyUtil.isNoEmpty(t.getString("oppbanknumber"))).map(t -> t.getString("oppbanknumber")).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(oppBankNumberSet)) {
                            oppBankNumber = oppBankNumberSet.size() == 1 ? oppBankNumberSet.iterator().next() : "";
                        }
                        // The same reduction applies to the account bank ids, with 0 marking "more
                        // than one". The full set is passed along as well, so the form can still
                        // offer every account.
                        accountBankIdSet = transDetails.stream().filter(t -> EmptyUtil.isNoEmpty(t.getLong("accountbank"))).map(t -> t.getLong("accountbank")).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(accountBankIdSet)) {
                            accountBankId = accountBankIdSet.size() == 1 ? accountBankIdSet.iterator().next() : 0;
                        }
                    }
                    // 判断是手工生单还是待办列表合并生单
                    String closeCallBackId = "dohand".equals(operateKey) ? "cas_paybizinfo" : "cas_paybizinfomerge";
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setCustomParam("call", closeCallBackId);
                    fsp.setCustomParam("multiOppBankNumber", StringUtils.equals(oppBankNumber, ""));
                    fsp.setCustomParam("oppBankNumber", oppBankNumber);
                    fsp.setCustomParam("multiAccountBankId", accountBankId != null && accountBankId == 0);
                    fsp.setCustomParam("accountBankId", accountBankId);
                    fsp.setCustomParam("accountBankIdSet", accountBankIdSet);
                    fsp.setAppId("cas");
                    fsp.setFormId("cas_paybizinfo");
                    CloseCallBack callBack = new CloseCallBack(this, closeCallBackId);
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                    break;
                // Marking and confirming operations change the record or write-off state on the
                // server, so the list only needs to reload.
                case "recered":
                    refresh();
                    break;
                case "cancelmark":
                    refresh();
                    break;
                case "marknoconfirm":
                    refresh();
                    break;
                case "cancelmatch":
                    cancelMatch();
                    break;
                case "confirmwriteoff":
                    refresh();
                    break;
                case "handwriteoff":
                    // Opens the manual write-off form for the list, using the rows added to the
                    // operation's selected data in beforeDoOperation.
                    DetailManualWriteOffHelper.showDetailWriteOffForm(this.getView(), list);
                    break;
                case "cancelwriteoff":
                    cancelWriteOff();
                    break;
                case "cancelconfirmwriteoff":
                    refresh();
                    break;
                case "writeoffsetting":
                    ListShowParameter writeoffShowPara = new ListShowParameter();
                    writeoffShowPara.setBillFormId("cas_writeoff_rule");
                    writeoffShowPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(writeoffShowPara);
                    break;
                // refreshList and refresh both invoke the "refresh" operation, so the list reloads
                // before the success tip appears.
                case "cancelgen":
                    refreshList();
                    getView().showSuccessNotification(ResManager.loadKDString("取消生单成功。", "PassivePayWorkbenchList_6", "tmc-bei-formplugin"));
                    break;
                case "receipt":
                    // 查看回单
                    List<Object> pkList = new ArrayList<>(10);
                    // For "receipt", the operation's message carries the receipt ids separated by
                    // ";". Example: "11;12" becomes the two string keys "11" and "12", which go to
                    // ViewReceiptService.
                    String receiptID = args.getOperationResult().getMessage();
                    pkList.addAll(Arrays.asList(receiptID.split(";")));
                    ViewReceiptService service = new ViewReceiptService();
                    service.openReceiptById(getView(), pkList.toArray());
                    break;
                default:
                    break;
            }
        } else {
            // These keys reload the list even when the operation did not report success, so rows
            // the server already changed are shown in their current state.
            switch (operateKey) {
                case "dorule":
                case "handmerge":
                case "cancelmatch":
                case "cancelrecered":
                    refresh();
                    break;
                default:
                    break;
            }

        }
        // 手工匹配操作生成业务单单据后，给出提示
        if ("manualmatch".equals(operateKey)) {
            // This sits outside both switches, so it runs after every manualmatch, whether or not
            // the result was a success. The helper uses company, accountbank and currency as the
            // fields shown for matching. confirmCallBack passes the same fields.
            DetailManualMatchHelper.bizBillMatchDetail(this.getView(), args, selectedRows, this, list.getEntityId(), "company,accountbank,currency");
        }
    }

    private void refreshList() {
        getView().invokeOperation("refresh");
    }

    private void confirmEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
    }

    /**
     * Clears the selection, then reloads the list and reports success.
     */
    private void cancelMatch() {
        BillList list = getControl("billlistap");
        list.clearSelection();
        refresh();
        getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功。", "PassivePayWorkbenchList_10", "tmc-bei-formplugin"));
    }

    /**
     * Same steps as cancelMatch, with the write-off message.
     */
    private void cancelWriteOff() {
        BillList list = getControl("billlistap");
        list.clearSelection();
        refresh();
        getView().showSuccessNotification(ResManager.loadKDString("取消核销成功。", "PassivePayWorkbenchList_37", "tmc-bei-formplugin"));
    }

    /**
     * Auto-match entry point. Only non-empty selections outside the "alrecord" tab go on. The
     * first detail with a claim notice, or with a write-off status other than blank or INIT, stops
     * the whole run with a tip.
     */
    private void matchEntry(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        if (currentTabIsAlrecord()) {
            getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。", "PassivePayWorkbenchList_2", "tmc-bei-formplugin"));
            return;
        }
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", QCP.in, selectedPks);
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay", "id,claimnoticebillno,billno,writeoffstatus", qFilter.toArray());
        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("已进行通知认领，请取消通知认领后再执行操作。", "PassivePayWorkbenchList_36", "tmc-bei-formplugin"), transDetail.getString("billno")));
                    return;
                }
                String writeOffStatus = transDetail.getString("writeoffstatus");
                if (!EmptyUtil.isBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择未核销的数据执行操作。", "RecWorkbenchList_49", "tmc-bei-formplugin"));
                    return;
                }
            }
        }
        // Auto-match here covers six business types: transfer down, payment, transfer handling,
        // agent payment, exchange and receipt. This list is wider than the one handMatch uses.
        List<MatchBizTypeEnum> bizTypeList = new ArrayList<>(6);
        bizTypeList.add(MatchBizTypeEnum.TRANSDOWN);
        bizTypeList.add(MatchBizTypeEnum.PAY);
        bizTypeList.add(MatchBizTypeEnum.TRANSHANDLE);
        bizTypeList.add(MatchBizTypeEnum.AGENTPAY);
        bizTypeList.add(MatchBizTypeEnum.EXCHANGE);
        bizTypeList.add(MatchBizTypeEnum.REC);
        // autoMatch reports whether any match was stored under thisOpnumber. The
        // cas_automatchresult form gets the same number and the selection size so it can show that
        // batch. Its close callback falls to the default case in closedCallBack, which reloads the
        // list.
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber, "pay");
        if (!isHasMatch) {
            getView().showTipNotification(ResManager.loadKDString("自动匹配结果为空，可能是因为未配置自动匹配规则，或根据规则未匹配到业务单据。", "PassivePayWorkbenchList_11", "tmc-bei-formplugin"));
        } else {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cas_automatchresult");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            fsp.setCustomParam("type", "pay");
            CloseCallBack callBack = new CloseCallBack(this, "cas_automatchresult");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }

    /**
     * Auto write-off entry point. Unlike matchEntry, details with a claim notice are removed from
     * the selection instead of stopping the run. The run stops only when every selected row was
     * removed.
     */
    private void writeOffEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        if (currentTabIsAlrecord()) {
            getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行核销操作。", "RecWorkbenchList_50", "tmc-bei-formplugin"));
            return;
        }
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay", "id,claimnoticebillno", new QFilter[]{new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues())});
        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    // Removal compares the row's primary key with the queried "id" value using
                    // equals, so a row is dropped only when both hold equal objects.
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        if (EmptyUtil.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("选择的所有数据都已进行通知认领，请取消通知认领后再执行操作。", "RecWorkbenchList_41", "tmc-bei-formplugin"));
            return;
        }
        Object[] selectedPks = new Object[selectedRows.size()];
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow row = selectedRows.get(i);
            selectedPks[i] = row.getPrimaryKeyValue();
        }
        // Only the rows still selected are written off, under the batch number thisOpnumber. The
        // cas_autowriteoffresultv form receives that number and the remaining row count.
        boolean isHasMatch = AutoWriteOffHelper.autoWriteOff(selectedRows, thisOpnumber, "pay");
        if (!isHasMatch) {
            getView().showTipNotification(ResManager.loadKDString("无自动核销结果。可能是未配置自动核销规则，或根据规则未匹配到业务单据。", "RecWorkbenchList_51", "tmc-bei-formplugin"));
        } else {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cas_autowriteoffresultv");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            CloseCallBack callBack = new CloseCallBack(this, "cas_autowriteoffresultv");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }

    /**
     * Rule-based generation. Details that fail a check are collected as errors and dropped from
     * the selection. Auto-match then runs on the rest, and rows that do not match generate bills
     * by rule. The OperationResult keeps the original selection size as its bill count for the
     * result dialog.
     */
    private void ruleEntry(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        if (currentTabIsAlrecord()) {
            getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。", "PassivePayWorkbenchList_2", "tmc-bei-formplugin"));
            return;
        }
        OperationResult result = new OperationResult();

        Object[] selectedPks = selectedRows.getPrimaryKeyValues();

        int selectCount = selectedPks.length;
        result.setBillCount(selectCount);
        QFilter qFilter = new QFilter("id", QCP.in, selectedPks);
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay", "id,claimnoticebillno,billno,kdretflag,writeoffstatus", qFilter.toArray());

        List<Long> ids = transDetails.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        Map<Long, Boolean> kdFlagCheckMap = DetailInfoExtFieldsHelper.getExtSkipKDFlagCheck("payruleenter", ids);

        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                // Each check runs on its own, so one detail can add up to three error entries.
                // removeIf simply finds nothing to remove on the second and third hit.
                if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getLong("id"), String.format(ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。", "PassivePayWorkbenchList_34", "tmc-bei-formplugin"), transDetail.getString("billno"))));
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getLong("id")));
                }

                // The "payruleenter" scene controls skipping the KD flag check here. A missing map
                // entry means the check applies.
                boolean skipKDFlag = kdFlagCheckMap.get(transDetail.getLong("id")) != null ? kdFlagCheckMap.get(transDetail.getLong("id")) : false;
                if (EmptyUtil.isNotEmpty(transDetail.getString("kdretflag")) && !skipKDFlag) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(), ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。", "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")})));
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getLong("id")));
                }

                String writeOffStatus = transDetail.getString("writeoffstatus");
                if (EmptyUtil.isNotBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(), ResManager.loadKDString("交易明细（编号：%s）操作失败。只有核销状态为未核销的交易明细才允许生单。", "RecWorkbenchList_48", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")})));
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getLong("id")));
                }

            }
        }

        // When every row was rejected, a single selection shows its first error as a tip. A larger
        // selection opens the result dialog without an operation name.
        if (EmptyUtil.isEmpty(selectedRows)) {
            if (selectCount == 1) {
                List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                getView().showTipNotification(allErrorInfo.get(0).getMessage());
            } else {
                showOperationResultMulti(result, "", false);
            }
            return;
        }

        // The primary keys are rebuilt from the rows that survived the checks, so matching and
        // generation below never touch rejected details.
        selectedPks = selectedRows.getPrimaryKeyValues();
        // 匹配服务参数,匹配单号
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("opnumber", thisOpnumber);

        // MatchOrBenchConstant.PAY_MATCH_BIZ_TYPES supplies the business types for this match.
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchOrBenchConstant.PAY_MATCH_BIZ_TYPES, thisOpnumber, "pay");
        if (!isHasMatch) {
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = Arrays.stream(selectedPks).map(String::valueOf).collect(Collectors.toList());
            // With no match at all, each remaining id is locked under "dorule_mutex". requestIds
            // holds the ids whose lock was obtained, and lock failures come back in errors and are
            // added to result. Only the locked ids go to the rule service.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_intelpay", "dorule_mutex");
            List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
            try {
                if (!errors.isEmpty()) {
                    for (OperateErrorInfo error : errors) {
                        result.addErrorInfo(error);
                    }
                }
                WorkBenchServiceFactory.getWorkBenchService().execute(requestIds.toArray(), "bei_intelpay", result, operateOption, "", "rule");
            } finally {
                // Locks are released in finally, so they are freed even if the rule service
                // throws. Only ids that were actually locked are released.
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, "bei_intelpay", "dorule_mutex");
                }
            }

            if (result.getAllErrorOrValidateInfo().size() > 0) {
                // 复杂结果提示
                showOperationResultMulti(result, ResManager.loadKDString("生单", "PassivePayWorkbenchList_30", "tmc-bei-formplugin"), false);
                // 并非全部失败时刷新列表
                if (selectCount != result.getAllErrorInfo().stream().map(OperateInfo::getPkValue).distinct().count()) {
                    refreshList();
                }
            } else {
                refreshList();
                // 全部成功
                getView().showSuccessNotification(ResManager.loadKDString("按规则生单成功。", "PassivePayWorkbenchList_12", "tmc-bei-formplugin"));
            }
        } else {

            // Matches stored under this batch number are read back. Each returned row's
            // entryentity.billid is parsed into a Long and marks a detail as matched.
            QFilter numberFilter = new QFilter("number", QCP.equals, thisOpnumber);
            DynamicObjectCollection autoCalResults = QueryServiceHelper.query("cas_autocalresult", "id,name,entryentity.billid", numberFilter.toArray());
            // 剩余的没有匹配上的 id
            Set<Object> remainDetailIds = new HashSet<>();
            Set<Long> successDetailIds = new HashSet<>(autoCalResults.size());
            for (DynamicObject autoCalResult : autoCalResults) {
                Long billid = Long.valueOf(autoCalResult.getString("entryentity.billid"));
                successDetailIds.add(billid);
            }
            // Selected details without a stored match form remainDetailIds. These generate bills
            // by rule right away, while the matched ones wait for the cas_enterconfirm form.
            for (Object selectedPk : selectedPks) {
                if (!successDetailIds.contains(selectedPk)) {
                    remainDetailIds.add(selectedPk);
                }
            }

            FormShowParameter fsp = new FormShowParameter();
            if (remainDetailIds.size() > 0) {
                WorkBenchServiceFactory.getWorkBenchService().execute(remainDetailIds.toArray(), "bei_intelpay", result, operateOption, "", "rule");
            }
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                // Passing true makes the dialog title also count bills still waiting for
                // generation confirmation.
                showOperationResultMulti(result, ResManager.loadKDString("生单", "PassivePayWorkbenchList_30", "tmc-bei-formplugin"), true);
            }
            refreshList();
            fsp.setFormId("cas_enterconfirm");
            fsp.setCustomParam("opflag", "rule");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectCount + "");
            // The confirm form receives counts only, as strings: selected rows, rule-generated
            // successes, error entries and rows already entered by rule (alreadyEntered). Its
            // return is handled under "cas_enterconfirm" in closedCallBack.
            fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
            fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
            fsp.setCustomParam("type", "pay");
            if (!EmptyUtil.isEmpty(remainDetailIds) && remainDetailIds.size() > 0) {
                fsp.setCustomParam("alreadyEntered", remainDetailIds.size() + "");
            } else {
                fsp.setCustomParam("alreadyEntered", "0");
            }
            CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }

    /**
     * Reads the tab control's current tab directly instead of the cached tabKey, so the result
     * reflects the control's state at call time.
     */
    private boolean currentTabIsAlrecord() {
        Tab tab = this.getControl("recordstatustab");
        String currentTab = tab.getCurrentTab();
        return "alrecord".equals(currentTab);
    }

    /**
     * Builds and opens the modal bos_operationresult form. The result itself is serialized,
     * complex properties included, into the page cache under "operationresult". The form gets a
     * title, pk-to-bill-number pairs and up to five error lines of HTML.
     */
    private void showOperationResultMulti(OperationResult operationResult, String operateName, boolean isHasMatch) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        // 操作名称 如 生单，结果标题头
        parameters.setCustomParam("operateName", operateName);
        Map<Object, Object> pkNumbers = new HashMap<Object, Object>(16);
        // pkNumbers is filled from getBillNos only when there is at least one success pk. With no
        // successes, the form gets an empty map.
        if (operationResult.getSuccessPkIds() != null) {
            if (!operationResult.getSuccessPkIds().isEmpty()) {
                if (!operationResult.getBillNos().isEmpty()) {
                    pkNumbers.putAll(operationResult.getBillNos());
                }
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        int totalCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        int errorCount = (int) operationResult.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).distinct().count();
        String title = "";
        // Without a match, failures are the bill count minus successes. With a match, the failed
        // details (counted once each) are shown apart and the rest counts as waiting for
        // confirmation. Example: 10 bills, 6 successes and 3 failed details gives 1 waiting.
        if (!isHasMatch) {
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", "PassivePayWorkbenchList_20", "tmc-bei-formplugin"),
                    operationResult.getBillCount(),
                    successCount,
                    operationResult.getBillCount() - successCount);
        } else {
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张，待生单确认%4$s张。", "PassivePayWorkbenchList_21", "tmc-bei-formplugin"),
                    totalCount,
                    successCount,
                    errorCount,
                    totalCount - successCount - errorCount);
        }
        parameters.setCustomParam("title", title);
        // 错误列表详细信息，一行一个详细信息
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int count = 0;
        int len = errorInfos.size();
        // Only the first five error entries are looked at. A message containing "data too long for
        // column 'fbankcheckflag'" (compared in lower case) is replaced once by a localized
        // summary, and any further such messages are dropped. Those dropped messages still take up
        // one of the five places.
        for (int i = 0; i < 5 && i < len; i++) {
            String lowerCaseMessage = errorInfos.get(i).getMessage().toLowerCase();
            if (count == 0 && lowerCaseMessage.contains("data too long for column 'fbankcheckflag'")) {
                buf.append(String.format(ResManager.loadKDString("本次生单成功%1$s笔明细，失败%2$s笔，失败原因为合并生成的目标单据【对账标识码】字段过长，最大长度为1024，请减少需合并生单的交易明细数量。", "RecWorkbenchList_45", "tmc-bei-formplugin"),
                        successCount,
                        operationResult.getBillCount() - successCount)).append("<br/>");
                count++;
            } else if (!lowerCaseMessage.contains("data too long for column 'fbankcheckflag'")) {
                buf.append(errorInfos.get(i).getMessage()).append("<br/>");
            }
        }
        // hasMore tells the form that more than five error entries exist, whether or not the shown
        // lines came from them.
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        this.getView().showForm(parameters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        // Dispatches returns from the modal forms opened by this plugin by callback id. Ids
        // without a case, such as the auto-match and auto write-off result forms, only reload the
        // list.
        switch (actionId) {
            case "cas_paybizinfo":
                handMatch(args);
                break;
            case "cas_paybizinfomerge":
                handMergeMatch(args);
                break;
            case "cas_enterconfirm":
                // An empty return means the confirm form was closed without a result, so the list
                // is left as it is.
                Object returnData = args.getReturnData();
                if (EmptyUtil.isEmpty(returnData)) {
                    return;
                }
                // Map<String,Object> 结果集 successPkIds 生单id list，operateResultMap operationResult
                Object successPkIds = ((HashMap) returnData).get("successPkIds");
                if (!EmptyUtil.isEmpty(successPkIds)) {
                    refreshList();
                    String bizValue = (String) ((HashMap) returnData).get("bizValue");
                    // The bizValue returned by the confirm form picks the message. "transdown"
                    // reports transfer-down bills, and anything else reports payment bills.
                    getView().showSuccessNotification("transdown".equals(bizValue) ? ResManager.loadKDString("生单成功。已对剩余记录生成下拨单。", "PassivePayWorkbenchList_22", "tmc-bei-formplugin") : ResManager.loadKDString("生单成功，已对剩余记录生成付款单。", "PassivePayWorkbenchList_16", "tmc-bei-formplugin"));
                }
                Object operateResult = ((HashMap) returnData).get("operateResultMap");
                if (!EmptyUtil.isEmpty(operateResult)) {
                    Map<String, Object> operateResultMap = (Map) operateResult;
                    List<String> allErrorInfoList = (List<String>) operateResultMap.get("allErrorInfoList");
                    // The confirm form's operateResultMap must hold integer totalCount and
                    // successCount values and a list of error strings. Failures shown are total
                    // minus success, and the error strings are joined without separators.
                    int totalCount = (int) operateResultMap.get("totalCount");
                    int successCount = (int) operateResultMap.get("successCount");
                    String title = String.format(ResManager.loadKDString("共%1$s张单据，成功生单%2$s张，生单失败%3$s张。", "PassivePayWorkbenchList_19", "tmc-bei-formplugin"),
                            totalCount,
                            successCount,
                            totalCount - successCount);
                    StringBuilder detailInfo = new StringBuilder();
                    for (String allErrorInfo : allErrorInfoList) {
                        detailInfo.append(allErrorInfo);
                    }
                    getView().showMessage(title, detailInfo.toString(), MessageTypes.Default);
                }

                break;
            case "paycallback":
                Object returnDatalink = args.getReturnData();
                if (!EmptyUtil.isEmpty(returnDatalink)) {
                    // The linked-payment form signals success through a non-empty "flag" entry.
                    // Only then does the list reload with a notification.
                    Object flag = ((HashMap) returnDatalink).get("flag");
                    if (!EmptyUtil.isEmpty(flag)) {
                        refreshList();
                        getView().showSuccessNotification(ResManager.loadKDString("手工关联生单成功。", "PassivePayWorkbenchPlugin_17", "tmc-bei-formplugin"), 4000);
                    }
                }
                break;
            case "confirm":
                Object returnDataConfirm = args.getReturnData();
                if (!EmptyUtil.isEmpty(returnDataConfirm)) {
                    Object confirmSuccessPkIds = ((HashMap) returnDataConfirm).get("successPkIds");
                    if (!EmptyUtil.isEmpty(confirmSuccessPkIds)) {
                        refreshList();
                        getView().showSuccessNotification(ResManager.loadKDString("生单成功，已确认剩余记录已生单。", "PassivePayWorkbenchList_17", "tmc-bei-formplugin"));
                    }
                }
                break;
            default:
                refreshList();
                break;

        }
    }


    /**
     * Runs merged generation for the rows selected when the form closed. The returned map is
     * passed as JSON under "returnDataByOpHandMerge" together with a fresh batch number. The rows
     * are grouped by the convert rule's group-by fields, and pushandsavemerge runs once for each
     * group.
     */
    private void handMergeMatch(ClosedCallBackEvent args) {
        Map returnDataMapmerge = (HashMap) args.getReturnData();
        if (EmptyUtil.isEmpty(returnDataMapmerge)) {
            return;
        }
        BillList listmerge = getControl("billlistap");
        ListSelectedRowCollection selectedRowsmerge = listmerge.getSelectedRows();
        Object[] selectedPksmerge = selectedRowsmerge.getPrimaryKeyValues();
        OperateOption operateOptionmerge = OperateOption.create();
        String returnDataStrmerge = SerializationUtils.toJsonString(returnDataMapmerge);
        //执行操作
        operateOptionmerge.setVariableValue("returnDataByOpHandMerge", returnDataStrmerge);
        operateOptionmerge.setVariableValue("opnumber", DB.genGlobalLongId() + "");
        //        try-cache 记录批量处理结果
        OperationResult result = new OperationResult();
        List<String> pkList = Arrays.stream(selectedPksmerge).filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.toList());
        // Each selected id is locked under "batchWork_bench". A single failed lock aborts the
        // whole merge, and finally still releases whatever was locked.
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(pkList, "bei_intelpay", "batchWork_bench");
        try {
            boolean haveLockFail = lockResultMap.entrySet().stream().anyMatch(r -> EmptyUtil.isNoEmpty(r.getKey()) && !r.getValue());
            if(haveLockFail){
                getView().showErrorNotification(ResManager.loadKDString("单据已被其他操作锁定。", "WorkBenchList_01", "tmc-bei-formplugin"));
                return;
            }

            // Loads the convert rule with this fixed id. If the rule or its group-by policy is
            // missing, groupMap stays empty, the loop below runs no operation and an error tells so.
            ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule("1057251497840214016");
            HashMap<Object, List<Long>> groupMap = new HashMap<>();
            if (EmptyUtil.isEmpty(convertRuleElement) || EmptyUtil.isEmpty(convertRuleElement.getGroupByPolicy())) {
                result.addErrorInfo(getOperateErrorInfo(null, ResManager.loadKDString("转换规则或分组策略未配置，不能合并生单。", "PassivePayWorkbenchList_38", "tmc-bei-formplugin")));
            } else {
                String groupByField = convertRuleElement.getGroupByPolicy().getGroupByField();
                if (!EmptyUtil.isEmpty(groupByField) && !"".equals(groupByField)) {
                    // 查询分组后的数据id
                    DynamicObject[] details = BusinessDataServiceHelper.load("bei_intelpay", "id," + groupByField, new QFilter[]{new QFilter("id", "in", selectedPksmerge)});
                    // groupByField is a comma-separated list of fields. The group key joins their
                    // string values in order, with empty values adding nothing. Example: fields
                    // "a,b" with values "X" and empty give key "X".
                    String[] groupByFields = groupByField.split(",");
                    // groupMap 重组
                    for (DynamicObject detail : details) {
                        StringBuilder groupKey = null;
                        for (String fieldName : groupByFields) {
                            Object fieldValue = detail.get(fieldName);
                            if (groupKey == null) {
                                groupKey = new StringBuilder(EmptyUtil.isEmpty(fieldValue) ? "" : fieldValue.toString());
                            } else {
                                groupKey.append(EmptyUtil.isEmpty(fieldValue) ? "" : fieldValue.toString());
                            }
                        }
                        if (groupKey != null) {
                            List<Long> groupList = groupMap.get(groupKey.toString());
                            if (EmptyUtil.isEmpty(groupList)) {
                                groupList = new ArrayList<>();
                            }
                            groupList.add((Long) detail.getPkValue());
                            groupMap.put(groupKey.toString(), groupList);
                        }
                    }
                } else {
                    // A blank group-by field puts every selected id into the single group "only".
                    // This requires the primary keys to be Long values.
                    List<Long> selectedIds = Arrays.stream(selectedPksmerge).map(o -> (Long) o).collect(Collectors.toList());
                    groupMap.put("only", selectedIds);
                }

            }

            for (Map.Entry<Object, List<Long>> objectListEntry : groupMap.entrySet()) {
                try {
                    logger.info("被动付款入账传入参数：{}", returnDataStrmerge);
                    // Every group runs with the same option object, so all groups share one batch
                    // number and the same returned form data. Success pks from all groups are
                    // collected into result.
                    OperationResult mergeResult = OperateServiceHelper.execOperate("pushandsavemerge", "bei_intelpay", objectListEntry.getValue().toArray(), operateOptionmerge);
                    result.setSuccess(true);
                    List<Object> successPkIds = result.getSuccessPkIds();
                    if (result.getSuccessPkIds() != null) {
                        successPkIds.addAll(mergeResult.getSuccessPkIds());
                    }
                    result.setSuccessPkIds(successPkIds);
                } catch (Exception ee) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(ee.getMessage());
                    result.addErrorInfo(operateErrorInfo);
                }
            }
        }finally {
            Set<String> lockSuccessIds = lockResultMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            if (!lockSuccessIds.isEmpty()) {
                MutexServiceHelper.batchRelease(new ArrayList<>(lockSuccessIds), "bei_intelpay", "batchWork_bench");
            }
        }
        if (result.getAllErrorOrValidateInfo().size() > 0) {
            // The bill count is set to the selection size only when there are errors, since only
            // the result dialog uses it.
            result.setBillCount(selectedPksmerge.length);
            showOperationResultMulti(result, ResManager.loadKDString("生单", "PassivePayWorkbenchList_30", "tmc-bei-formplugin"), false);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("手工合并生单成功。", "PassivePayWorkbenchList_33", "tmc-bei-formplugin"));
        }
        refreshList();
    }

    /**
     * Handles the manual generation form's return. The returned map goes as JSON under
     * "returnDataByOpHand". Auto-match runs first under a fresh batch number. Details it cannot
     * match go to the work bench service in "hand" mode, along with the handleBill value.
     */
    private void handMatch(ClosedCallBackEvent args) {
        Map returnDataMap = (HashMap) args.getReturnData();
        if (EmptyUtil.isEmpty(returnDataMap)) {
            return;
        }
        BillList list = getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        OperateOption operateOption = OperateOption.create();
        String returnDataStr = SerializationUtils.toJsonString(returnDataMap);
        operateOption.setVariableValue("returnDataByOpHand", returnDataStr);
        String thisOpnumber = DB.genGlobalLongId() + "";
        List<MatchBizTypeEnum> bizTypeList = new ArrayList<>(2);
        String handleBill = (String) returnDataMap.get("handleBill");
        boolean isHasMatch = true;
        // The downbill choice matches only transfer-down bills. Every other choice matches payment
        // and agent-payment bills.
        if (DOWN_BILL.equals(handleBill)) {
            bizTypeList.add(MatchBizTypeEnum.TRANSDOWN);
            isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber, "pay");
        } else {
            bizTypeList.add(MatchBizTypeEnum.PAY);
            bizTypeList.add(MatchBizTypeEnum.AGENTPAY);
            isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber, "pay");
        }
        if (!isHasMatch) {
            OperationResult result = new OperationResult();
            operateOption.setVariableValue("opnumber", thisOpnumber);
            // With no match, all selected pks are generated manually. There is no mutex here,
            // unlike ruleEntry.
            WorkBenchServiceFactory.getWorkBenchService().execute(selectedPks, "bei_intelpay", result, operateOption, handleBill, "hand");
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                // 复杂结果提示
                result.setBillCount(selectedPks.length);
                showOperationResultMulti(result, ResManager.loadKDString("生单", "PassivePayWorkbenchList_30", "tmc-bei-formplugin"), false);
                refreshList();
            } else {
                refreshList();
                // 全部成功
                getView().showSuccessNotification(ResManager.loadKDString("手工生单成功。", "PassivePayWorkbenchList_15", "tmc-bei-formplugin"));
            }
        } else {

            QFilter numberFilter = new QFilter("number", QCP.equals, thisOpnumber);
            // Matches under this batch number are loaded through the cache. Each result is
            // expected to have at least one entry row, and the billid of its first row marks that
            // detail as matched.
            Map<Object, DynamicObject> autoCalResults = BusinessDataServiceHelper.loadFromCache("cas_autocalresult", "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});

            // 剩余的没有匹配上的 id
            Set<Object> remainDetailIds = new HashSet<>(selectedPks.length);
            Set<Object> successDetailIds = new HashSet<>(autoCalResults.size());
            for (DynamicObject autoCalResult : autoCalResults.values()) {
                DynamicObjectCollection entryentity = autoCalResult.getDynamicObjectCollection("entryentity");
                Long billid = Long.valueOf(entryentity.get(0).getString("billid"));
                successDetailIds.add(billid);
            }
            for (Object selectedPk : selectedPks) {
                if (!successDetailIds.contains(selectedPk)) {
                    remainDetailIds.add(selectedPk);
                }
            }

            FormShowParameter fsp = new FormShowParameter();
            // 匹配一部分 一部分为匹配到，唯一结果

            OperationResult result = new OperationResult();

            operateOption.setVariableValue("opnumber", thisOpnumber);

            if (remainDetailIds.size() > 0) {
                // Only unmatched details are generated manually now. Matched ones wait for the
                // cas_enterconfirm form, which also gets the manual entry data as "handparam".
                WorkBenchServiceFactory.getWorkBenchService().execute(remainDetailIds.toArray(), "bei_intelpay", result, operateOption, handleBill, "hand");
            }
            // 复杂结果提示
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                result.setBillCount(selectedPks.length);
                showOperationResultMulti(result, ResManager.loadKDString("生单", "PassivePayWorkbenchList_30", "tmc-bei-formplugin"), true);
                refreshList();
            }
            refreshList();
            fsp.setFormId("cas_enterconfirm");
            fsp.setCustomParam("opflag", "hand");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
            fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
            fsp.setCustomParam("type", "pay");
            fsp.setCustomParam("alreadyEntered", !EmptyUtil.isEmpty(remainDetailIds) && remainDetailIds.size() > 0 ? remainDetailIds.size() + "" : "0");
            fsp.setCustomParam("handparam", returnDataStr);
            CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }

    /**
     * Opens any cas form as a modal. The "call" parameter and the close callback id are the same
     * value, so closedCallBack receives the form's return under that id.
     */
    public void showForm(String formId, String callBackId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("call", callBackId);
        fsp.setAppId("cas");
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this, callBackId);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    private void receredOp(String opName, DynamicObject[] transdetails, DynamicObjectType type) {
    }

    /**
     * Builds an Error-level entry bound to a pk. ruleEntry relies on the pk to count distinct
     * failed details when deciding whether to reload.
     */
    private OperateErrorInfo getOperateErrorInfo(Object pk, String message) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(message);
        return operateErrorInfo;
    }

    protected void refresh() {
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Acts only on the CONFIRM_MANUALMATCH message box and only on Yes. The helper gets the
        // same company, accountbank and currency field list that afterDoOperation passes for
        // manualmatch.
        if ("CONFIRM_MANUALMATCH".equals(id)) {
            if (MessageBoxResult.Yes.equals(res)) {// 手工匹配二次确认
                DetailManualMatchHelper.confirmBizBillMatchDetail(this.getView(), messageBoxClosedEvent , "company,accountbank,currency" );
            }
        }
    }

}
