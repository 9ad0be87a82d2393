/*
 * Drives a list of received bank transaction details: it checks and narrows the user's selection,
 * then runs matching, write-off or bill generation on what is left, and reports the outcome.
 * Operations first pass through beforeDoOperation. After a successful operation, afterDoOperation
 * branches on the operation key: it either calls matchEnter, writeOffEnter or ruleEnter directly,
 * or it opens a modal dialog whose CloseCallBack id sends control on to closedCallBack. Each run
 * gets its own operation number from DB.genGlobalLongId. That number goes to the match helpers,
 * the workbench service option and the follow-up forms, so later steps can find that run's
 * cas_autocalresult records. Most paths first drop details that have a claim notice bill number or
 * a write-off status other than INIT. Results are then shown through showOperationResultMulti or a
 * notification, and the list is refreshed.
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
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Keeps no per-user instance state apart from the logger. Every handler reads the current
 * selection again from the "billlistap" list control, so a selection narrowed in one handler does
 * not carry over to the next event.
 */
public class RecWorkbenchList extends AbstractListPlugin {
    /**
     * Only the merged bill-generation branch of closedCallBack writes to this logger.
     */
    private static final Log LOGGER = LogFactory.getLog(RecWorkbenchList.class);
    /**
     * Compared with the "handleBill" value that the manual generation dialog returns. A match
     * picks TRANSUP auto-matching; any other value picks REC.
     */
    private static final String UP_BILL = "upbill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The chosen tab goes into the page cache before "refresh" runs, so setFilter filters the
        // rows by it.
        Tab tab = this.getControl("recordstatustab");
        tab.addTabSelectListener(tabSelectEvent -> {
            this.getPageCache().put("tabKey", tabSelectEvent.getTabKey());
            this.getView().invokeOperation("refresh");
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        String isClean = (String) this.getView().getFormShowParameter().getCustomParam("isClean");
        if ("true".equals(isClean)){
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilter.getFieldName();
                if ("company.name".equals(fieldName)) {
                    // The company filter gets an empty string, while the business-date filter
                    // below gets null.
                    commonFilter.setDefaultValue("");
                }else if ("bizdate".equals(fieldName)) {
                    commonFilter.setDefaultValue(null);
                }
            }
        }
        // Runs whether or not the defaults were cleared, and after the clearing, so anything it
        // sets on the common filter columns is applied on top of the cleared values.
        WorkBenchHelper.setTraceFilter(this.getView().getFormShowParameter(),args.getCommonFilterColumns());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("recedbillnumber".equals(fieldName) || "e_recedbillnumber".equals(fieldName)) {
            // Cancels the platform's default hyperlink handling, so only the navigation below runs
            // for these two fields.
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            // A click with no current row, or a row without a primary key, stops here with an
            // error notification and opens nothing.
            if (selectedRow == null || selectedRow.getPrimaryKeyValue() == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "RecWorkbenchList_43", "tmc-bei-formplugin", new Object[0]));
                return;
            }
            // Loads only the claim notice number and the received-bill entry rows. Those are all
            // the fields the branches below read.
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bei_transdetail_cas",
                    "id,claimnoticebillno,recedbillnumber,recedbillentry,e_recedbilltype,e_recedbillid");
            String claimBillNo = detail.getString("claimnoticebillno");
            // With no claim notice, the entry row the user clicked decides which bill opens. If no
            // entry row matches, the code looks for a cas_recbill pushed from this detail through
            // BOTP. If there is none, it falls back to the trackdown operation.
            if (EmptyUtil.isEmpty(claimBillNo)) {
                DynamicObject recedbill = detail.getDynamicObjectCollection("recedbillentry").stream()
                        .filter(o -> selectedRow.getEntryPrimaryKeyValue().equals(o.getPkValue())).findFirst().orElse(null);
                if (recedbill != null) {
                    // The entry row stores both the target form id and the bill id, so any bill
                    // type recorded there can be opened, not only receipt bills.
                    viewBill(recedbill.getString("e_recedbilltype"), recedbill.getLong("e_recedbillid"));
                }else {
                    // 非通知认领的下推单据跳转
                    DynamicObject recBill = TmcBotpHelper.getTargetBill("bei_transdetail_cas", detail.getPkValue(), "cas_recbill");
                    if (recBill!=null){
                        viewBill("cas_recbill",recBill.getPkValue());
                    }else {
                        OperateOption option = OperateOption.create();
                        // Sets this variable to "true" before invoking trackdown.
                        option.setVariableValue("botp_track_edit_status", "true");
                        this.getView().invokeOperation("trackdown", option);
                    }
                }
            } else {
                // For a claimed detail, only an entry row that is the clicked row and also has
                // type cas_recbill counts. If no row qualifies, the id falls back to 0L.
                Long recedbillid = detail.getDynamicObjectCollection("recedbillentry").stream()
                        .filter(o -> selectedRow.getEntryPrimaryKeyValue().equals(o.getPkValue()))
                        .filter(o -> "cas_recbill".equals(o.getString("e_recedbilltype")))
                        .map(o -> o.getLong("e_recedbillid")).findFirst().orElse(0L);
                // The bill opens only when exists reports a cas_recbill with that id; otherwise
                // the click does nothing visible.
                if (QueryServiceHelper.exists("cas_recbill", recedbillid)){
                    viewBill("cas_recbill", recedbillid);
                }
            }
        }
    }
    /**
     * Opens the given bill in EDIT status on a new main tab. It is used by both branches of the
     * hyperlink handler.
     */
    private void viewBill(String formId, Object pkValue){
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId(formId);
        showParameter.setPkId(pkValue);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        FormOperate operate = (FormOperate)args.getSource();
        // Set to "0" for every operation key before any key-specific check, so it also applies to
        // operations that are cancelled below.
        operate.getOption().setVariableValue("batchop_batchsize",String.valueOf(0));
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Exporting by selected fields needs at least one selected row. Otherwise the operation is
        // cancelled with a tip.
        if ("exportlistbyselectfields".equals(operateKey) && selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "RecWorkbenchList_14", "tmc-bei-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if ("manualmatch".equals(operateKey)) {
            // The helper receives the args, so it can cancel the operation itself when the
            // selected rows fail its organisation check.
            DetailManualMatchHelper.verifySameOrg(selectedRows, "bei_intelrec", this.getView(), args);
        }else if ("handwriteoff".equals(operate.getOperateKey())){
            // Copies the list's selected rows into the operation's own selected data, so the
            // handwriteoff operation receives exactly what is selected in the list.
            args.getListSelectedData().addAll(selectedRows);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (operationResult!=null && operationResult.isSuccess()){
            // Created once per successful operation and passed to whichever entry method runs, so
            // every record that run saves can be found by this number.
            String thisOpnumber = DB.genGlobalLongId()+"";  //唯一标识本次操作；
            // One list parameter is shared by the three settings cases; each case sets its own
            // bill form and opens it on a new main tab.
            ListShowParameter showPara = new ListShowParameter();
            switch (operateKey){
                case "automatch":
                    matchEnter(selectedRows,thisOpnumber);
                    break;
                case "autowriteoff":
                    writeOffEnter(selectedRows,thisOpnumber);
                    break;
                case "dorule":
                    ruleEnter(selectedRows,thisOpnumber);
                    break;
                case "cancelmatch":
                    cancelMatch();
                    break;
                case "matchrulesetting":
                    showPara.setBillFormId("cas_smartmatch");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showPara);
                    break;
                case "writeoffsetting":
                    showPara.setBillFormId("cas_writeoff_rule");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showPara);
                    break;
                case "rulesetting":
                    showPara.setBillFormId("cas_recpayrule");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showPara);
                    break;
                case "marknoconfirm":
                case "recered":
                case "cancelmark":
                case "matchrule":
                case "confirmwriteoff":
                case "cancelconfirmwriteoff":
                    // These operations need nothing further on the client side beyond reloading
                    // the list.
                    refresh();
                    break;
                case "cancelgen":
                    // Uses the same "refresh" operation as refresh(), then confirms the
                    // cancellation.
                    refreshList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消生单成功。",
                            "RecWorkbenchList_11", "tmc-bei-formplugin", new Object[0]));
                    break;
                case "dohand":
                case "handmerge":
                    // Returning here also skips the manualmatch block at the end. That has no
                    // effect, because the key here is dohand or handmerge.
                    if (selectedRows.isEmpty()) {
                        return;
                    }
                    // Details on the "alrecord" tab are refused, because generation is allowed
                    // only from the tab for details awaiting confirmation.
                    if (currentTabIsAlrecord()) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。",
                                "RecWorkbenchList_7", "tmc-bei-formplugin", new Object[0]));
                        return;
                    }
                    Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                    QFilter qFilter = new QFilter("id", "in", selectedPks);
                    DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec",
                            "id,claimnoticebillno,billno,company,oppbanknumber,accountbank,kdretflag,writeoffstatus", qFilter.toArray());
                    List<Long> ids = transDetails.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                    // Per-detail flags saying the KD-flag check may be skipped for the "rechand"
                    // scenario. A detail with no entry in the map is treated as false, so it is
                    // checked.
                    Map<Long, Boolean> kdFlagCheckMap = DetailInfoExtFieldsHelper.getExtSkipKDFlagCheck("rechand", ids);
                    if (transDetails != null && transDetails.size() > 0) {
                        //校验明细的通知认领字段，判断是否允许生单
                        for (DynamicObject transDetail : transDetails) {
                            if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。",
                                        "PassivePayWorkbenchList_34", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno")));
                                return;
                            }
                            // 扩展配置可跳过 KD 标识校验
                            boolean skipKDFlag = kdFlagCheckMap.get(transDetail.getLong("id")) != null ? kdFlagCheckMap.get(transDetail.getLong("id")) : false;
                            if (EmptyUtil.isNotEmpty(transDetail.getString("kdretflag")) && !skipKDFlag) {
                                this.getView().showTipNotification(ResManager.loadKDString("交易明细（编号：%1$s）操作失败。" +
                                                "该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。",
                                        "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")}));
                                return;
                            }
                            String writeOffStatus = transDetail.getString("writeoffstatus");
                            // A blank write-off status counts as not written off. Any other value
                            // that differs from INIT blocks generation.
                            if (EmptyUtil.isNotBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                                this.getView().showTipNotification(ResManager.loadKDString("交易明细（编号：%s）操作失败。只有核销状态为未核销的交易明细才允许生单。",
                                        "RecWorkbenchList_48", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")}));
                                return;
                            }
                        }
                    }
                    // Both keys open the same cas_recbizinfo form; only the callback id differs.
                    // closedCallBack uses that id to choose single or merged generation.
                    String closeCallBackId = "dohand".equals(operateKey) ? "cas_recbizinfo" : "cas_recbizinfomerge";
                    Long companyId = null;
                    String oppBankNumber = null;
                    Long accountBankId = null;
                    Set<Long> accountBankIdSet = null;
                    if (transDetails != null && transDetails.size() > 0) {
                        // A company is passed only when every selected detail has the same one.
                        // With mixed companies, recorg is null.
                        List<Long> companyIds = transDetails.stream().map(t -> t.getLong("company")).distinct().collect(Collectors.toList());
                        if (companyIds.size() == 1) {
                            companyId = companyIds.get(0);
                        }
                        // Detail rows with an empty counter-party bank number are left out. The
                        // result is null when no detail has one, the common value when all share
                        // one, and "" when they differ. Example: {"A","B"} gives "" and
                        // multiOppBankNumber true; {"A"} gives "A" and false.
                        Set<String> oppBankNumberSet = transDetails.stream().filter(t -> EmptyUtil.isNoEmpty(t.getString("oppbanknumber")))
                                .map(t -> t.getString("oppbanknumber")).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(oppBankNumberSet)) {
                            oppBankNumber = oppBankNumberSet.size() == 1 ? oppBankNumberSet.iterator().next() : "";
                        }
                        // Same rule for the account bank, with 0L instead of "" meaning several
                        // different banks. The full set is also passed, so the dialog can still
                        // see every bank involved.
                        accountBankIdSet = transDetails.stream().filter(t -> EmptyUtil.isNoEmpty(t.getLong("accountbank")))
                                .map(t -> t.getLong("accountbank")).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(accountBankIdSet)) {
                            accountBankId = accountBankIdSet.size() == 1 ? accountBankIdSet.iterator().next() : 0L;
                        }
                    }
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setCustomParam("call", closeCallBackId);
                    fsp.setCustomParam("recorg", companyId);
                    fsp.setCustomParam("multiOppBankNumber", StringUtils.equals(oppBankNumber,""));
                    fsp.setCustomParam("oppBankNumber",oppBankNumber);
                    // True only for the 0L "several banks" value. A null id means no detail had a
                    // bank, and that gives false.
                    fsp.setCustomParam("multiAccountBankId", accountBankId != null && accountBankId == 0L);
                    fsp.setCustomParam("accountBankId", accountBankId);
                    fsp.setCustomParam("accountBankIdSet", accountBankIdSet);
                    fsp.setFormId("cas_recbizinfo");
                    // The callback id set here is the actionId that closedCallBack receives when
                    // the dialog closes.
                    CloseCallBack callBack = new CloseCallBack(this, closeCallBackId);
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                    break;
                case "handwriteoff":
                    // Uses the whole list control, including the selection that beforeDoOperation
                    // already copied into the operation.
                    DetailManualWriteOffHelper.showDetailWriteOffForm(this.getView(),list);
                    break;
                case "cancelwriteoff":
                    cancelWriteOff();
                    break;
                case "receipt":
                    List<Object> pkList = new ArrayList<>(10);
                    // The operation message holds the receipt ids joined by semicolons, for
                    // example "11;12", which gives the strings "11" and "12". They are passed on
                    // as strings, not converted to numbers.
                    String receiptID = args.getOperationResult().getMessage();
                    //操作结果消息为以分号拼接的电子回单id
                    String[] idArray = receiptID.split(";");
                    pkList.addAll(Arrays.asList(idArray));
                    //打开电子回单界面
                    final ViewReceiptService service = new ViewReceiptService();
                    service.openReceiptById(this.getView(),pkList.toArray());
                    break;
            }

        }else {
            // After a failed operation, only these keys reload the list, so rows the operation
            // changed partly are shown again.
            switch (operateKey){
                case "cancelmatch":
                case "cancelrecered":
                case "dorule":
                case "matchrule":
                    refresh();
                    break;
            }
        }
        // Runs outside the success check, so the helper is called after failed manualmatch
        // operations too; it receives the args so it can read the result itself.
        if ("manualmatch".equals(operateKey)) {
            DetailManualMatchHelper.bizBillMatchDetail(this.getView(), args, selectedRows, this, list.getEntityId(),
                    "company,accountbank,currency");
        }
    }

    /**
     * Opens any form modally and uses the same string as the "call" parameter and as the close
     * callback id, so the reply reaches closedCallBack under that id.
     */
    public void showForm(String formId, String callBackId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("call", callBackId);
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this, callBackId);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * Invokes the same "refresh" operation as refresh(); this is the name used after bill
     * generation.
     */
    private void refreshList() {
        this.getView().invokeOperation("refresh");
    }

    private void confirmEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
    }

    /**
     * Reloads first, then reports that the match was cancelled.
     */
    private void cancelMatch() {
        refresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功。",
                "RecWorkbenchList_16", "tmc-bei-formplugin", new Object[0]));
    }

    /**
     * Clears the selection before the reload, so rows whose write-off was just cancelled do not
     * stay selected in the refreshed list.
     */
    private void cancelWriteOff() {
        BillList list = this.getControl("billlistap");
        list.clearSelection();
        refresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("取消核销成功。",
                "RecWorkbenchList_47", "tmc-bei-formplugin", new Object[0]));
    }

    protected void refresh() {
        this.getView().invokeOperation("refresh");
    }

    /**
     * Removes claimed details first, then details that are already written off, and stops with a
     * separate tip if either step leaves nothing. Only then does it run auto-matching and open the
     * result form for this operation number.
     */
    private void matchEnter(ListSelectedRowCollection selectedRows,String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        if (currentTabIsAlrecord()) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。",
                    "RecWorkbenchList_17", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // Only the id, claim notice number and write-off status are read. These are the only
        // fields the two filtering passes need.
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec",
                "id,claimnoticebillno,writeoffstatus", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        //剔除已通知认领的明细
        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    // Narrows the collection that is passed on below. The equals check matches
                    // only when the selected pk and the queried id have the same boxed type.
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        // This tip is shown only when every selected detail was claimed; otherwise the remaining
        // rows go on to the write-off filter.
        if (EmptyUtil.isEmpty(selectedRows)){
            this.getView().showTipNotification(ResManager.loadKDString("选择的所有数据都已进行通知认领，请取消通知认领后再执行操作。",
                    "RecWorkbenchList_41", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                String writeOffStatus = transDetail.getString("writeoffstatus");
                // Same rule as elsewhere: a blank status passes, and any status other than INIT
                // removes the row.
                if (!EmptyUtil.isBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        if (EmptyUtil.isEmpty(selectedRows)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择未核销的数据执行操作。",
                    "RecWorkbenchList_49", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        Object[] selectedPks = new Object[selectedRows.size()];
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow row = selectedRows.get(i);
            selectedPks[i] = row.getPrimaryKeyValue();
        }
        //1.1. 已配置自动匹配时执行自动匹配
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, Arrays.asList(MatchBizTypeEnum.TRANSUP, MatchBizTypeEnum.REC,
                MatchBizTypeEnum.PAY, MatchBizTypeEnum.EXCHANGE), thisOpnumber,"rec");
        if (!isHasMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("无自动匹配结果。可能是未配置自动匹配规则，或根据规则未匹配到业务单据。",
                    "RecWorkbenchList_18", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        //1.2 弹出高级确认提示页
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_automatchresult");
        //加入唯一标识
        fsp.setCustomParam("thisOpnumber",thisOpnumber);
        // The count is taken after filtering, so the result form sees only the rows that were
        // actually matched. For example, 5 selected with 2 claimed gives "3".
        fsp.setCustomParam("selectedSize",selectedRows.size()+"");
        CloseCallBack callBack = new CloseCallBack(this,"cas_automatchresult");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);

    }
    /**
     * Same flow as matchEnter, but it runs auto write-off. Only claimed details are removed here;
     * write-off status is not filtered before the helper runs.
     */
    private void writeOffEnter(ListSelectedRowCollection selectedRows,String thisOpnumber) {

        if (selectedRows.isEmpty()) {
            return;
        }
        if (currentTabIsAlrecord()) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行核销操作。",
                    "RecWorkbenchList_50", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec",
                "id,claimnoticebillno", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        //剔除已通知认领的明细
        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        if (EmptyUtil.isEmpty(selectedRows)){
            this.getView().showTipNotification(ResManager.loadKDString("选择的所有数据都已进行通知认领，请取消通知认领后再执行操作。",
                    "RecWorkbenchList_41", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        Object[] selectedPks = new Object[selectedRows.size()];
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow row = selectedRows.get(i);
            selectedPks[i] = row.getPrimaryKeyValue();
        }
        //1.1. 执行自动核销
        boolean isHasMatch = AutoWriteOffHelper.autoWriteOff(selectedRows, thisOpnumber,"rec");
        if (!isHasMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("无自动核销结果。可能是未配置自动核销规则，或根据规则未匹配到业务单据。",
                    "RecWorkbenchList_51", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        //1.2 弹出高级确认提示页
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_autowriteoffresultv");
        //加入唯一标识
        fsp.setCustomParam("thisOpnumber",thisOpnumber);
        fsp.setCustomParam("selectedSize",selectedRows.size()+"");
        // The callback id is the form id. closedCallBack has no branch for it, so closing that
        // form only triggers the final list refresh there.
        CloseCallBack callBack = new CloseCallBack(this,"cas_autowriteoffresultv");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);

    }

    /**
     * Generates bills by rule. Rejected details are collected as errors in a result instead of
     * stopping at the first one; the survivors are auto-matched, and those left unmatched are
     * pushed through the workbench service.
     */
    private void ruleEnter(ListSelectedRowCollection selectedRows,String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        if (currentTabIsAlrecord()){
            this.getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行按规则生单操作。",
                    "RecWorkbenchList_19", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        OperationResult result = new OperationResult();
        // Both counts are taken before any row is removed, so the summaries report against the
        // original selection. For example, 4 selected with 1 claimed still gives a total of 4.
        int selectedRowCount = selectedRows.getPrimaryKeyValues().length;
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        int selectCount = selectedRows.size();
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec",
                "id,claimnoticebillno,billno,kdretflag,writeoffstatus", new QFilter("id", "in", selectedPks).toArray());
        List<Long> ids = transDetails.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // Same skip-flag lookup as manual generation, under the "recruleenter" scenario; a missing
        // entry means the check applies.
        Map<Long, Boolean> kdFlagCheckMap = DetailInfoExtFieldsHelper.getExtSkipKDFlagCheck("recruleenter", ids);
        if (EmptyUtil.isNoEmpty(transDetails)) {
            for (DynamicObject transDetail : transDetails) {
                // The three checks are independent, so a detail failing two of them records two
                // errors. The second removeIf then finds nothing to remove.
                if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.get("id"), String.format(
                            ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。",
                                    "RecWorkbenchList_38", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno"))));
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
                boolean skipKDFlag = kdFlagCheckMap.get(transDetail.getLong("id")) != null ? kdFlagCheckMap.get(transDetail.getLong("id")) : false;
                if (EmptyUtil.isNotEmpty(transDetail.getString("kdretflag")) && !skipKDFlag) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.get("id"),
                            ResManager.loadKDString("交易明细（编号：%1$s）操作失败。" +
                                            "该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。",
                                    "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")})));
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
                String writeOffStatus = transDetail.getString("writeoffstatus");
                if (EmptyUtil.isNotBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.get("id"),
                            ResManager.loadKDString("交易明细（编号：%s）操作失败。只有核销状态为未核销的交易明细才允许生单。",
                                    "RecWorkbenchList_48", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")})));
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        // If at least one error exists here, that follows because rows are removed only after an
        // error has been added. With a single selection the first message is shown as a tip;
        // otherwise the full result dialog is shown without a "pending" column.
        if (EmptyUtil.isEmpty(selectedRows)) {
            if(selectCount==1) {
                List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                this.getView().showTipNotification(allErrorInfo.get(0).getMessage());
            }else {
                result.setBillCount(selectCount);
                showOperationResultMulti(result,"",false);
            }
            return;
        }
        // Reloads the pks from the narrowed selection, so matching and pushing see only the rows
        // that passed.
        selectedPks = selectedRows.getPrimaryKeyValues();
        //1.1. 已配置自动匹配时执行自动匹配
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchOrBenchConstant.REC_MATCH_BIZ_TYPES,thisOpnumber,"rec");
        OperateOption option = OperateOption.create();
        // The operation number goes into the option, so the records the workbench service saves
        // can be linked to this run.
        option.setVariableValue("opnumber",thisOpnumber);
        // No auto-match happened, so every remaining detail is pushed. Each id is first locked
        // under "dorule_mutex"; ids that fail to lock become errors and are left out of the push.
        if (!isHasMatch) {
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = Arrays.stream(selectedPks).map(String::valueOf).collect(Collectors.toList());
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_intelrec", "dorule_mutex");
            List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
            try {
                if (!errors.isEmpty()) {
                    for (OperateErrorInfo error : errors) {
                        result.addErrorInfo(error);
                    }
                }
                // Only ids whose lock succeeded are pushed. The service adds its successes and
                // errors to the same result that already holds the rejection errors.
                WorkBenchServiceFactory.getWorkBenchService().execute(requestIds.toArray(), "bei_intelrec", result, option, "", "rule");
            } finally {
                if (requestIds.size() > 0) {
                    // Runs in finally, so the acquired locks are released even when execute
                    // throws; ids that were never locked are not released.
                    MutexServiceHelper.batchRelease(requestIds, "bei_intelrec", "dorule_mutex");
                }
            }
            // The list is refreshed only if at least one bill did not fail: failed details are
            // counted once however many errors each has.
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                result.setBillCount(selectedRowCount);
                this.showOperationResultMulti(result, ResManager.loadKDString("生单",
                        "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]),false);
                if (result.getBillCount() != result.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).distinct().count()) {
                    refreshList();
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("按规则生单成功。",
                        "RecWorkbenchList_20", "tmc-bei-formplugin", new Object[0]));
                refreshList();
            }
        }else {
            // Each cas_autocalresult row saved under this operation number names one matched
            // detail in its entry bill id. Those details are kept out of the rule push.
            QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
            DynamicObjectCollection autoCalResults = QueryServiceHelper.query("cas_autocalresult", "id,name,entryentity.billid", numberFilter.toArray());
            // 获取已经自动匹配成功的明细id
            Set<Long> successDetailIds = new HashSet<>(autoCalResults.size());
            Set<Object> remainDetailIds = new HashSet<>();
            for (DynamicObject autoCalResult : autoCalResults) {
                Long billid = Long.valueOf(autoCalResult.getString("entryentity.billid"));
                successDetailIds.add(billid);
            }
            for (Object selectedPk : selectedPks) {
                // Set contains compares with equals, so a pk counts as matched only when it is a
                // Long equal to the parsed bill id.
                if (!successDetailIds.contains(selectedPk)) {
                    remainDetailIds.add(selectedPk);
                }
            }
            FormShowParameter fsp = new FormShowParameter();
            if (remainDetailIds.size() > 0) {
                //1.2 对未自动匹配的明细执行下推保存
                WorkBenchServiceFactory.getWorkBenchService().execute(remainDetailIds.toArray(), "bei_intelrec", result, option, "", "rule");
            }
            // Makes sure the list reloads at most once: either in the error branch when not
            // everything failed, or afterwards when any push succeeded.
            boolean isRefresh = false;
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                result.setBillCount(selectedRowCount);
                // Passing true adds the "pending confirmation" count to the title, covering the
                // matched details that are neither successes nor errors yet.
                this.showOperationResultMulti(result, ResManager.loadKDString("生单",
                        "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]),true);
                if (result.getBillCount() != result.getAllErrorInfo().size()) {
                    refreshList();
                    isRefresh = true;
                }
            }
            if (!isRefresh && result.getSuccessPkIds().size() > 0) {
                refreshList();
            }
            //弹出提示框，提示确认
            fsp.setFormId("cas_enterconfirm");
            fsp.setCustomParam("opflag", "rule");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRowCount + "");
            fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
            fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
            CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }

    }

    /**
     * True only when the record-status tab is on "alrecord". Every generation, matching and
     * write-off entry refuses to act on that tab.
     */
    private boolean currentTabIsAlrecord() {
        Tab tab = this.getControl("recordstatustab");
        String currentTab = tab.getCurrentTab();
        return "alrecord".equals(currentTab);
    }

    private void receredOp(String opName,DynamicObject[] transdetails,DynamicObjectType type) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        // 回调操作
        String actionId = args.getActionId();
        // Each nextStep call marks a timed stage. The summary is printed at the end only if the
        // method reaches it.
        StopWatchWithSummary watch = StopWatchWithSummary.createUnstarted();
        watch.start(ResManager.loadKDString("closedCallBack - 665", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
        if (StringUtils.equals(actionId, "cas_recbizinfo")) {// 手工生单返回
            watch.nextStep(ResManager.loadKDString("手工入账 - 669", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            // A null reply passes the cast and then fails the isEmpty check, so closing the dialog
            // without data skips this branch.
            Map returnData = (HashMap) args.getReturnData();
            if (!EmptyUtil.isEmpty(returnData)) {
                OperationResult result = new OperationResult();
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // The bill count uses the selection before the rechecks below.
                result.setBillCount(selectedRows.getPrimaryKeyValues().length);
                watch.nextStep(ResManager.loadKDString("全量查询选中列表数据 -676 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                // The selection is checked again after the dialog closes, but only for claim
                // notices and write-off status; the KD-flag check from afterDoOperation is not
                // repeated.
                DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,claimnoticebillno,writeoffstatus", new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
                watch.nextStep(ResManager.loadKDString("通知认领判断 -679 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                if (EmptyUtil.isNoEmpty(transDetails)){
                    for (DynamicObject transDetail : transDetails) {
                        if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                            result.addErrorInfo(getOperateErrorInfo(transDetail.get("id"), String.format(
                                    ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。",
                                            "RecWorkbenchList_38", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno"))));
                            selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                        }
                        String writeOffStatus = transDetail.getString("writeoffstatus");
                        if (EmptyUtil.isNotBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                            result.addErrorInfo(getOperateErrorInfo(transDetail.get("id"),
                                    ResManager.loadKDString("交易明细（编号：%s）操作失败。只有核销状态为未核销的交易明细才允许生单。",
                                            "RecWorkbenchList_48", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")})));
                            selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                        }
                    }
                }
                Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                OperateOption operateOption = OperateOption.create();
                // The whole dialog reply is serialized to JSON and handed to the workbench service
                // through the option, and is also passed on to the confirm form.
                String returnDataStr = SerializationUtils.toJsonString(returnData);
                operateOption.setVariableValue("returnDataByOpHand", returnDataStr);
                // A new operation number is made here, separate from the one made in
                // afterDoOperation when the dialog was opened.
                String thisOpnumber = DB.genGlobalLongId()+"";
                operateOption.setVariableValue("opnumber",thisOpnumber);
                String handleBill = (String) returnData.get("handleBill");// 手工生单表单传递参数
                watch.nextStep(ResManager.loadKDString("智能匹配操作结束 -701 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                boolean isHasMatch = true;
                // Example: a reply whose "handleBill" is "upbill" auto-matches against TRANSUP,
                // while any other value, including null, matches against REC.
                if (UP_BILL.equals(handleBill)) {
                    isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.TRANSUP, thisOpnumber,"rec");
                } else {
                    isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.REC, thisOpnumber,"rec");
                }
                if (!isHasMatch) {
                    watch.nextStep(ResManager.loadKDString("手工入账下推并保存 -712 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                    // With nothing matched, every remaining detail is pushed in "hand" mode using
                    // the bill choice from the dialog.
                    WorkBenchServiceFactory.getWorkBenchService().execute(selectedPks, "bei_intelrec", result, operateOption,handleBill,"hand");
                    if (result.getAllErrorOrValidateInfo().size() > 0){
                        showOperationResultMulti(result,ResManager.loadKDString("生单",
                                "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]),false);
                    }else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("手工生单已成功。",
                                "RecWorkbenchList_21", "tmc-bei-formplugin", new Object[0]));
                    }
                }else {
                    QFilter numberFilter = new QFilter("number","=",thisOpnumber);
                    // Results are loaded by pk. Only the first entry row of each result is read,
                    // so each result is expected to have at least one entry row; otherwise get(0)
                    // throws.
                    Map<Object, DynamicObject> autoCalResults = BusinessDataServiceHelper.loadFromCache("cas_autocalresult", "id,name,entryentity,entryentity.billid",new QFilter[]{numberFilter});
                    Set<Object> remainDetailIds = new HashSet<>();
                    Set<Object> successDetailIds = new HashSet<>(autoCalResults.size());
                    for (DynamicObject autoCalResult : autoCalResults.values()) {
                        DynamicObjectCollection entryentity = autoCalResult.getDynamicObjectCollection("entryentity");
                        Long billid = Long.valueOf((entryentity.get(0)).getString("billid"));
                        successDetailIds.add(billid);
                    }
                    for (Object selectedPk : selectedPks) {
                        if (!successDetailIds.contains(selectedPk)) {
                            remainDetailIds.add(selectedPk);
                        }
                    }
                    FormShowParameter fsp = new FormShowParameter();
                    watch.nextStep(ResManager.loadKDString("手工入账下推并保存 -757 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                    if (remainDetailIds.size() > 0){
                        //1.2 对未自动匹配的明细执行下推保存
                        WorkBenchServiceFactory.getWorkBenchService().execute(remainDetailIds.toArray(), "bei_intelrec", result, operateOption,handleBill,"hand");
                    }
                    if (result.getAllErrorOrValidateInfo().size() > 0){
                        this.showOperationResultMulti(result,ResManager.loadKDString("生单",
                                "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]),true);
                    }
                    //弹出提示框，提示确认
                    fsp.setFormId("cas_enterconfirm");
                    fsp.setCustomParam("opflag", "hand");
                    // The original dialog reply goes to the confirm form as JSON, so it can run
                    // the remaining generation with the same choices.
                    fsp.setCustomParam("handparam", returnDataStr);
                    fsp.setCustomParam("thisOpnumber", thisOpnumber);
                    fsp.setCustomParam("selectedSize",result.getBillCount()+"");
                    fsp.setCustomParam("successIds",result.getSuccessPkIds().size()+"");
                    fsp.setCustomParam("failIds",result.getAllErrorInfo().size()+"");
                    CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                }
            }
        }
        // 合并入账
        if (StringUtils.equals(actionId, "cas_recbizinfomerge")) {// 提交按钮
            // A null or empty reply ends the method here, before the final refresh and timing
            // summary.
            Map returnDataMapmerge = (HashMap) args.getReturnData();
            if(EmptyUtil.isEmpty(returnDataMapmerge)) {
                return;
            }
            BillList listmerge = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = listmerge.getSelectedRows();
            OperationResult result = new OperationResult();
            watch.nextStep(ResManager.loadKDString("通知认领校验 - 800", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            // Empty pks are dropped before the ids are turned into strings for locking.
            List<String> pkList =
                    Arrays.stream(selectedRows.getPrimaryKeyValues()).filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.toList());
            // 进行批量锁定
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(pkList, "bei_intelrec", "batchWork_bench");
            try {
                // One failed lock stops the whole merge, because a merged bill needs all its
                // details. The return here still runs the finally that releases the acquired
                // locks.
                boolean haveLockFail = lockResultMap.entrySet().stream()
                        .anyMatch(r -> EmptyUtil.isNoEmpty(r.getKey()) && !r.getValue());
                if (haveLockFail) {
                    this.getView().showErrorNotification(ResManager.loadKDString("单据已被其他操作锁定。", "WorkBenchList_01", "tmc-bei-formplugin", new Object[0]));
                    return;
                }
                // Same claim and write-off recheck as manual generation. An exception here is only
                // logged, and the merge goes on with whatever rows are still selected.
                try {
                    result.setBillCount(selectedRows.getPrimaryKeyValues().length);
                    DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,claimnoticebillno,writeoffstatus", new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
                    if (EmptyUtil.isNoEmpty(transDetails)) {
                        for (DynamicObject transDetail : transDetails) {
                            if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                                result.addErrorInfo(getOperateErrorInfo(transDetail.get("id"), String.format(
                                        ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。",
                                                "RecWorkbenchList_38", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno"))));
                                selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                            }
                            String writeOffStatus = transDetail.getString("writeoffstatus");
                            if (EmptyUtil.isNotBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                                result.addErrorInfo(getOperateErrorInfo(transDetail.get("id"),
                                        ResManager.loadKDString("交易明细（编号：%s）操作失败。只有核销状态为未核销的交易明细才允许生单。",
                                                "RecWorkbenchList_48", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")})));
                                selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.info(e.getMessage());
                }
                // 合并入账
                watch.nextStep(ResManager.loadKDString("合并入账1 - 820","CompareUnitResultCalcModel_0", "tmc-fbp-common",new Object[0]));
                Object[] selectedPksmerge = selectedRows.getPrimaryKeyValues();
                OperateOption operateOptionmerge = OperateOption.create();
                String returnDataStrmerge = SerializationUtils.toJsonString(returnDataMapmerge);
                // The merge reply travels to the pushandsavemerge operation in its own variable,
                // next to a fresh operation number.
                operateOptionmerge.setVariableValue("returnDataByOpHandMerge", returnDataStrmerge);
                String thisOpnumber = DB.genGlobalLongId() + "";
                operateOptionmerge.setVariableValue("opnumber", thisOpnumber);

                // 按单据转换规则的分组策略对明细分组
                ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule("1216457805070901248");

                HashMap<Object, List<Long>> groupMap = new HashMap<>();

                // With no rule or no policy, groupMap stays empty, so the loop below pushes
                // nothing; an error tells so.
                if (EmptyUtil.isEmpty(convertRuleElement)||EmptyUtil.isEmpty(convertRuleElement.getGroupByPolicy())){
                    //转换规则或分组策略未配置时不生单
                    result.addErrorInfo(getOperateErrorInfo(null, ResManager.loadKDString("转换规则或分组策略未配置，不能合并生单。",
                            "RecWorkbenchList_52", "tmc-bei-formplugin", new Object[0])));

                }else {
                    // The policy gives a comma-separated list of field names, which are also added
                    // to the load below.
                    String groupByField = convertRuleElement.getGroupByPolicy().getGroupByField();

                    if (!EmptyUtil.isEmpty(groupByField)&&!"".equals(groupByField)){
                        DynamicObject[] details = BusinessDataServiceHelper.load("bei_intelrec", "id,"+groupByField,new QFilter[]{new QFilter("id", "in",selectedPksmerge)});
                        String[] groupByFields = groupByField.split(",");
                        for (DynamicObject detail : details) {
                            StringBuilder groupKey = null;
                            // The key is built by joining the field values in policy order with no
                            // separator, and an empty value counts as "". Example: fields "a,b"
                            // with values 12 and 3 give the key "123".
                            for (String fieldName : groupByFields){
                                Object fieldValue = detail.get(fieldName);
                                if (groupKey==null){
                                    groupKey = new StringBuilder(EmptyUtil.isEmpty(fieldValue) ? "": fieldValue.toString());
                                }else {
                                    groupKey.append(EmptyUtil.isEmpty(fieldValue) ? "" : fieldValue.toString());
                                }
                            }
                            if (groupKey!=null){
                                List<Long> groupList = groupMap.get(groupKey.toString());
                                if (EmptyUtil.isEmpty(groupList)){
                                    groupList = new ArrayList<>();
                                }

                                // The cast assumes the primary keys of this entity are Long
                                // values.
                                groupList.add((Long)detail.getPkValue());
                                groupMap.put(groupKey.toString(),groupList);
                            }
                        }

                    }else {
                        //走默认逻辑。不进行分组。全部选中

                        List<Long> selectedIds = Arrays.stream(selectedPksmerge).map(o -> (Long) o).collect(Collectors.toList());

                        groupMap.put("only",selectedIds);

                    }

                }

                watch.nextStep(ResManager.loadKDString("合并入账2 - 820","CompareUnitResultCalcModel_0", "tmc-fbp-common",new Object[0]));
                // Each group is pushed with its own pushandsavemerge call; all calls share the
                // same option and operation number. Success ids are added up in one result.
                for (Map.Entry<Object, List<Long>> objectListEntry : groupMap.entrySet()) {

                    try {
                        LOGGER.info("收款入账中心传入参数：{}",returnDataStrmerge);
                        OperationResult mergeResult =
                                OperateServiceHelper.execOperate("pushandsavemerge", "bei_intelrec",objectListEntry.getValue().toArray(),operateOptionmerge);
                        result.setSuccess(true);
                        List<Object> successPkIds = result.getSuccessPkIds();
                        if(result.getSuccessPkIds() != null) {
                            successPkIds.addAll(mergeResult.getSuccessPkIds());
                        }
                        result.setSuccessPkIds(successPkIds);
                    }catch (Exception ee){
                        // A failing group adds one error with no pk and the next group is still
                        // tried, so one group's failure does not stop the others.
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(ee.getMessage());
                        result.addErrorInfo(operateErrorInfo);
                    }

                }
            } finally {
                // Only ids whose lock returned true are released; ids that failed or were never
                // locked are left alone.
                Set<String> lockSuccessIds = lockResultMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toSet());
                if (!lockSuccessIds.isEmpty()) {
                    MutexServiceHelper.batchRelease(new ArrayList<>(lockSuccessIds), "bei_intelrec", "batchWork_bench");
                }
            }
            if (result.getAllErrorOrValidateInfo().size() > 0){
                // The bill count here was set from the selection before the recheck, so rejected
                // details count toward the total.
                this.showOperationResultMulti(result,ResManager.loadKDString("生单",
                        "PassivePayWorkbenchList_30", "tmc-bei-formplugin",new Object[0]),false);
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("手工合并生单成功。",
                        "PassivePayWorkbenchList_33", "tmc-bei-formplugin",new Object[0]));
            }
        }
        // This is a separate if, not part of an else chain with the branches above, and it starts
        // the else-if chain for the confirm-type replies.
        if (StringUtils.equals(actionId, "cas_enterconfirm")) {
            watch.nextStep(ResManager.loadKDString("入账确认 - 904", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            Object returnData = args.getReturnData();
            if (!EmptyUtil.isEmpty(returnData)) {
                // Any non-empty "successPkIds" triggers the notice; "bizValue" equal to "transup"
                // picks the transfer-up message, and any other value the receipt-bill one.
                Object successPkIds = ((HashMap) returnData).get("successPkIds");
                if (!EmptyUtil.isEmpty(successPkIds)) {
                    String bizValue = (String) ((HashMap) returnData).get("bizValue");
                    this.getView().showSuccessNotification(("transup".equals(bizValue))
                            ? ResManager.loadKDString("生单成功。已对剩余记录生成上划单。", "RecWorkbenchList_27", "tmc-bei-formplugin",new Object[0])
                            : ResManager.loadKDString("生单成功。已对剩余记录生成收款单。", "RecWorkbenchList_22", "tmc-bei-formplugin",new Object[0]), 4000);
                }
                Object operateResult = ((HashMap) returnData).get("operateResultMap");
                if (!EmptyUtil.isEmpty(operateResult)){
                    Map<String,Object> operateResultMap = (Map<String,Object>) operateResult;
                    List<String> allErrorInfoList = (List<String>) operateResultMap.get("allErrorInfoList");
                    // These values are unboxed from Object, so the reply must hold them as
                    // Integer. Example: total 5 and success 3 show 2 failed.
                    int totalCount = (int)operateResultMap.get("totalCount");
                    int successCount = (int)operateResultMap.get("successCount");
                    String title = String.format(ResManager.loadKDString("共%1$s张单据，已成功生单%2$s张，生单失败%3$s张。",
                            "RecWorkbenchList_23", "tmc-bei-formplugin",new Object[0]),
                            totalCount,successCount,totalCount-successCount);
                    StringBuilder detailInfo = new StringBuilder();
                    // Error strings are joined with no separator, so each one has to bring its own
                    // line break if it needs one.
                    for (String allErrorInfo : allErrorInfoList) {
                        detailInfo.append(allErrorInfo);
                    }
                    this.getView().showMessage(title, detailInfo.toString(), MessageTypes.Default);
                }

            }
        } else if (StringUtils.equals(actionId, "confirm")) {
            watch.nextStep(ResManager.loadKDString("操作确认 - 932", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            Object returnData = args.getReturnData();
            if (!EmptyUtil.isEmpty(returnData)) {
                Object successPkIds = ((HashMap) returnData).get("successPkIds");
                if (!EmptyUtil.isEmpty(successPkIds)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("生单成功。已确认剩余记录已生单。",
                            "RecWorkbenchList_24", "tmc-bei-formplugin", new Object[0]), 3000);
                }
            }
        } else if (StringUtils.equals(actionId, "reccallback")) {// 手工关联生单返回
            Object returnDatalink = args.getReturnData();
            if (!EmptyUtil.isEmpty(returnDatalink)) {
                // Only the presence of a non-empty "flag" entry matters; its value is never read.
                Object flag = ((HashMap) returnDatalink).get("flag");
                if (!EmptyUtil.isEmpty(flag)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("手工关联生单成功。",
                            "PassivePayWorkbenchPlugin_17", "tmc-bei-formplugin", new Object[0]), 4000);
                }
            }
        }
        // Runs for every callback id that reaches this point, including ids with no branch above.
        refreshList();// 生单后刷新列表
        watch.stop();
        watch.printSummary();
    }

    /**
     * Shows the platform operation-result form modally. Only the first five error messages are
     * listed, with the repeated field-too-long errors folded into one summary line. When
     * isHasMatch is true, the title also counts bills still waiting for confirmation.
     */
    private void showOperationResultMulti(OperationResult operationResult,String operateName,boolean isHasMatch) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);

        Map<Object, Object> pkNumbers = new HashMap<>(16);

        // Bill numbers are passed only when there is at least one success and the result has bill
        // numbers; otherwise an empty map is sent.
        if ((operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) && !operationResult.getBillNos().isEmpty()) {
            pkNumbers.putAll(operationResult.getBillNos());
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = this.getPageCache();

        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // The whole result, complex properties included, is serialized into this page's cache
        // under "operationresult".
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        int totalCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        int errorCount = (int) operationResult.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).distinct().count();
        String title = "";
        // Without matching, the failed count is total minus successes. Example: 5 bills with 2
        // successes gives 3 failed, whatever the error count is.
        if (!isHasMatch){
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。",
                    "RecWorkbenchList_25", "tmc-bei-formplugin",new Object[0]),operationResult.getBillCount(),successCount,operationResult.getBillCount() - successCount);
        }else {
            // With matching, failed details (counted once each) and pending bills are counted
            // separately. Example: 5 bills, 2 successes and 1 failed detail give 2 pending.
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张，待生单确认%4$s张。",
                    "RecWorkbenchList_26", "tmc-bei-formplugin",new Object[0]),totalCount,successCount,errorCount,totalCount - successCount - errorCount);
        }
        parameters.setCustomParam("title", title);

        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int count = 0;
        int len = errorInfos.size();
        // Only the first five entries are read. An entry that is null or has no message adds just
        // a line break.
        for (int i = 0; i < 5 && i < len; i++) {
            IOperateInfo errorItem = errorInfos.get(i);
            if (EmptyUtil.isNoEmpty(errorItem) && EmptyUtil.isNoEmpty(errorItem.getMessage())) {
                String lowerCaseMessage = errorItem.getMessage().toLowerCase();
                // 对账标识码字段超长的错误只汇总提示一次
                if (count == 0 && (lowerCaseMessage.contains("data too long for column 'fbankcheckflag'")
                        || lowerCaseMessage.contains("value too long for"))) {
                    buf.append(String.format(ResManager.loadKDString("本次生单成功%1$s笔明细，失败%2$s笔，失败原因为合并生成的目标单据【对账标识码】字段过长，最大长度为1024，请减少需合并生单的交易明细数量。",
                            "RecWorkbenchList_45", "tmc-bei-formplugin", new Object[0]), successCount, operationResult.getBillCount() - successCount)).append("<br/>");
                    count++;
                } else if (!lowerCaseMessage.contains("data too long for column 'fbankcheckflag'")) {
                    buf.append(errorInfos.get(i).getMessage()).append("<br/>");
                }
            } else {
                buf.append("<br/>");
            }
        }
        // The "more" link is offered only when there are more than five entries, because only five
        // are shown.
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);// 如果数据总条数大于5,才传true,如果就前五个直接隐藏更多错误信息
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        this.getView().showForm(parameters);
    }

    /**
     * Builds an error-level entry tied to one detail pk. The rule checks above use it so the
     * result form can link each message to its detail.
     */
    public OperateErrorInfo getOperateErrorInfo(Object pk,String message) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(message);
        return operateErrorInfo;
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if ("CONFIRM_MANUALMATCH".equals(id) && MessageBoxResult.Yes.equals(res)) {
            DetailManualMatchHelper.confirmBizBillMatchDetail(this.getView(), messageBoxClosedEvent, "company,accountbank,currency");
        }
    }
}
