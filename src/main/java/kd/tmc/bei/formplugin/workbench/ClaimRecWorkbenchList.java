/*
 * A list plugin for a claim workbench over transaction details. It reacts to the "noticeclaim"
 * operation by first running auto-matching on the selected rows. If no match scheme applies, it
 * runs "autoclaim" directly. Otherwise it opens a confirm form for the unmatched rows, whose close
 * callback feeds those rows back into the same autoclaim step. Rows that autoclaim cannot assign
 * are kept in the page cache under "failids" and go through a confirm dialog and a
 * recipient-selection form before "pushandsave" runs and notice messages are sent. Successful ids
 * travel between these callbacks in the page cache under "successIds", and recipient JSON per
 * detail id is kept in a static app cache.
 */
package kd.tmc.bei.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.bei.business.common.MatchOrBenchConstant;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.CasFlowConfirmLogHelper;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.helper.ExtendConfigHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 用途说明：认领工作台列表界面插件
 */

public class ClaimRecWorkbenchList extends AbstractListPlugin {


    /**
     * Static app cache shared by every instance of this plugin. It is keyed by transaction detail
     * id, and its values are the JSON of notice recipients. For each failed id, the key
     * "<id>rulesname" is also written as an empty string. It is read back for success ids when
     * notice messages are built.
     */
    private static IAppCache cache= TmcAppCache.get("cas","intelrec","claim");
    /**
     * System type passed to every ResManager lookup in this class.
     */
    private static final String SYSTEMTYPE = "tmc-bei-formplugin";
    @Override
    @SdkDeprecated
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Ids are taken from the list's current selection, not from the operation result. The
        // result only gates whether anything happens: there must be at least one success pk.
        super.afterDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectids = selectedRows.getPrimaryKeyValues();
        if(args.getOperationResult() !=null && EmptyUtil.isNoEmpty(args.getOperationResult().getSuccessPkIds())){
            // When nothing is selected, the plugin does nothing further, even though the operation
            // succeeded.
            if(EmptyUtil.isEmpty(selectids)) {return;}
            switch (operateKey) {
                //通知认领
                case "noticeclaim":
                    noticeClaim(selectids, selectedRows);
                    break;
                case "cancelnotice":
                    // For "cancelnotice", the success notification appears only when there is no
                    // error info, but the list is refreshed in both cases.
                    if(EmptyUtil.isEmpty(args.getOperationResult().getAllErrorInfo()))
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                                "ClaimRecWorkbenchList_2", SYSTEMTYPE,new Object[0]));
                    this.getView().invokeOperation("refresh");
                    break;
            }
        }

    }

    private void noticeClaim(Object[] ids, ListSelectedRowCollection selectedRows) {
        // A fresh global id acts as the operation number for this run. The auto-match results are
        // tagged with it, and this same number later reloads them from cas_autocalresult.
        String thisOpnumber = DB.genGlobalLongId()+"";
        FormShowParameter fsp;
        boolean isHasMatch;
        BillList billList = this.getControl("billlistap");
        String entityName = billList.getEntityId();
        // The list's entity decides whether the receipt or the payment biz types and mode are used
        // for matching.
        if ("bei_intelrec".equals(entityName)) {
            isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchOrBenchConstant.REC_MATCH_BIZ_TYPES,thisOpnumber,"rec");
        } else {
            isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchOrBenchConstant.PAY_MATCH_BIZ_TYPES, thisOpnumber,"pay");
        }
        // 智能匹配未设置匹配方案，走通知认领不确认
        if (!isHasMatch) {
            // With no matching scheme, every selected id goes straight to autoclaim.
            execAutoClaim(ids);
        } else {
            //根据智能匹配的临时表，得到全部[匹配成功]的交易流水，剩余的id进入通知认领的逻辑
            QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
            // Loads only the match results saved under this run's number.
            Map<Object, DynamicObject> automatchresultsaves = BusinessDataServiceHelper.loadFromCache("cas_autocalresult", "id,entryentity,entryentity.billid", new QFilter[]{numberFilter});
            Set<Long> successDetailIds = new HashSet<>(automatchresultsaves.size());
            Set<Object> remainDetailIds = new HashSet<>();
            for (DynamicObject automatchresultsave : automatchresultsaves.values()) {
                DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
                // Only the first entry's billid of each result is taken, so each result counts as
                // one matched detail.
                Long billid = Long.valueOf(entryentity.get(0).getString("billid"));
                successDetailIds.add(billid);
            }
            // Selected ids that were not matched remain for notice. For example, with 5 selected
            // and 2 matched, successIds is "2", failIds is "3", and noticeId is the JSON of those
            // 3 ids.
            for (Object selectedPk : ids) {
                if (!successDetailIds.contains(selectedPk)) {
                    remainDetailIds.add(selectedPk);
                }
            }
            fsp = new FormShowParameter();
            fsp.setFormId("cas_enterconfirm");
            fsp.setCustomParam("opflag", "notice");
            fsp.setCustomParam("type", "notice");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            fsp.setCustomParam("successIds", successDetailIds.size()+ "");
            fsp.setCustomParam("failIds", remainDetailIds.size() + "");
            fsp.setCustomParam("noticeId", SerializationUtils.toJsonString(remainDetailIds));
            // When cas_enterconfirm closes, it returns through closedCallBack under
            // "noticeClaimCloseCallBack", which passes the returned ids back to execAutoClaim.
            CloseCallBack callBack = new CloseCallBack(this,"noticeClaimCloseCallBack");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    private void execAutoClaim(Object[] ids) {
        // failIdList starts as all ids. It then loses the successes, the validation-failure ids
        // and the ids whose error code is "autopush_error". What remains are rows needing
        // user-chosen recipients. For example, with 10 ids, 6 successes, 1 validation error and 1
        // autopush_error, 2 ids remain.
        List<Object> failIdList = new ArrayList(Arrays.asList(ids));
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("autoclaim", "bei_transdetail_cas", ids, OperateOption.create());
        List<Object> successPkIdList = result.getSuccessPkIds();
        List<Object> errorPkIdList  = new ArrayList<>(result.getValidateResult().getErrorPkIds());
        StringBuilder successIdBuilder = new StringBuilder();
        StringBuilder failIdBuilder = new StringBuilder();
        List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
        List<OperateErrorInfo> pushErrors = errorInfos.stream().filter(e -> "autopush_error".equals(e.getErrorCode())).collect(Collectors.toList());
        List<Object> pushErrorPkIds = pushErrors.stream().map(OperateInfo::getPkValue).collect(Collectors.toList());
        failIdList.removeAll(successPkIdList);
        failIdList.removeAll(errorPkIdList);
        failIdList.removeAll(pushErrorPkIds);
        // Both builders produce comma-joined ids with a trailing comma, which is stripped before
        // the value is stored.
        for (Object pkId : successPkIdList) {
            successIdBuilder.append(pkId).append(",");
        }

        for (Object pkId : failIdList) {
            failIdBuilder.append(pkId).append(",");
        }

        // "successIds" is written only when at least one id succeeded, after the ids of an earlier
        // run are dropped. The callbacks read it later to send notices for those ids.
        this.getPageCache().remove("successIds");
        if (successIdBuilder.length() != 0) {
            this.getPageCache().put("successIds", successIdBuilder.deleteCharAt(successIdBuilder.length() - 1).toString());
        }
        StringBuilder recPayRuleFailMessage = new StringBuilder();
        if (!failIdList.isEmpty()) {
            // Every error and validation message is gathered, even those for ids that were removed
            // from failIdList.
            for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
                recPayRuleFailMessage.append(operateInfo.getMessage()).append("\r\n");
            }
            DynamicObjectCollection transdetails = this.queryCompanies(failIdList.toArray());
            // The leftover details are reduced to their distinct companies. The recipient form
            // later receives a single orgId, so leftovers spread over more than one company end in
            // an error message, notices for the ids that succeeded and a refresh, with no confirm.
            Set<Long> orgSet = transdetails.stream().map(t -> t.getLong("company")).collect(Collectors.toSet());
            if (orgSet.size() > 1) {
                String errorMsg = String.format(ResManager.loadKDString("共%1$s条记录，已按规则通知认领%2$s条，剩余%3$s条交易明细属于不同的资金组织，如需批量通知认领请预先配置通知认领方案。"
                        , "ClaimRecWorkbenchList_01"
                        , SYSTEMTYPE, new Object[0]), ids.length, successPkIdList.size(), failIdList.size());
                recPayRuleFailMessage.append(errorMsg).append("\r\n");
                this.getView().showErrorNotification(errorMsg);
                Map<String, String> ruleNotice = new HashMap<>(successPkIdList.size());
                for (Object pkId : successPkIdList) {
                    ruleNotice.put(pkId.toString(), cache.get(pkId.toString(), String.class));
                }
                this.noticeMessage(ruleNotice);
                this.getView().invokeOperation("refresh");
            } else {
                // With a single company, the user is asked to continue. The answer arrives in
                // confirmCallBack under "claimconfirm".
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("claimconfirm", this);
                String confirmMessage = String.format(ResManager.loadKDString("共%1$s条记录，已按规则通知认领%2$s条，需指定参与认领用户信息%3$s条，确认是否继续？"
                        , "ClaimRecWorkbenchList_0", SYSTEMTYPE, new Object[0]), ids.length, successPkIdList.size(), failIdList.size());
                this.getView().showConfirm(confirmMessage, recPayRuleFailMessage.toString(),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
            // failIdBuilder cannot be empty here because failIdList is non-empty, so
            // deleteCharAt removes only the trailing comma. closedCallBack splits this value back
            // into ids.
            this.getPageCache().put("failids", failIdBuilder.deleteCharAt(failIdBuilder.length() - 1).toString());
        } else {
            // When nothing is left over, the messages are shown if any exist, otherwise a success
            // notification is shown. "successIds" is then cleared and the list refreshed.
            for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
                recPayRuleFailMessage.append(operateInfo.getMessage()).append("\r\n");
            }
            if (result.getAllErrorOrValidateInfo().isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "ClaimRecWorkbenchList_2", SYSTEMTYPE,new Object[0]));
            } else {
                this.getView().showMessage(recPayRuleFailMessage.toString());
            }
            this.getPageCache().remove("successIds");
            this.getView().invokeOperation("refresh");
        }
    }

    private void noticeMessage(Map<String,String> ruleNotice){
        // Builds one map per detail id holding the four recipient lists read from that id's JSON.
        // Ids with empty JSON are skipped. Messages are sent only when ExtendConfigHelper allows
        // claim messages.
        Map<Object,Map<String,List<Object>>> claimTypeMap = new HashMap<>(ruleNotice.size());
        Map<String,List<Object>> typeValue = null;
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            if(EmptyUtil.isNoEmpty(rule.getValue())){
                Map<String,Object> map = SerializationUtils.fromJsonString(rule.getValue(),Map.class);
                typeValue = new HashMap<>();
                typeValue.put("usergroupids", (List<Object>)map.get("usergroupids"));
                typeValue.put("orgids", (List<Object>)map.get("orgids"));
                typeValue.put("roleids", (List<Object>)map.get("roleids"));
                typeValue.put("userids", (List<Object>)map.get("userids"));
                claimTypeMap.put(rule.getKey(), typeValue);
            }
        }
        if (ExtendConfigHelper.shouldSendClaimMsg()) {
            RecClaimHelper.sendClaimNoticeMessage(claimTypeMap,"notice");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // On Yes, the recipient form cas_noticeclaim opens modally. Its orgId comes from the first
        // leftover detail's company (failids), and execAutoClaim has already ensured that the
        // leftovers share one company.
        if (e.getCallBackId().equals("claimconfirm") && e.getResult() == MessageBoxResult.Yes) {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cas_noticeclaim");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            formParameter.setCloseCallBack(new CloseCallBack(this,"noticetype"));
            Object[] failIds = Arrays.stream(this.getPageCache().get("failids").split(",")).map(Long::valueOf).toArray();
            DynamicObjectCollection transdetails = QueryServiceHelper.query("bei_transdetail_cas"
                    , "id, billno, claimnoticebillno , receredtype , company.id"
                    , new QFilter[]{new QFilter("id", "in", failIds)});
            if(EmptyUtil.isNoEmpty(transdetails)){
                formParameter.setCustomParam("orgId", transdetails.get(0).getLong("company.id"));
            }
            this.getView().showForm(formParameter);
        } else {
            // Any other answer, or any other callback id, sends notices only for the ids that
            // already succeeded. Each id's recipients are looked up in the shared app cache, and
            // the page cache is then cleared.
            String successString = this.getPageCache().get("successIds");
            if (EmptyUtil.isNotEmpty(successString)) {
                String[] successIds = successString.split(",");
                Map<String,String> ruleNotice = new HashMap<>(successIds.length);
                for (int i = 0; i<successIds.length; i++) {
                    ruleNotice.put(successIds[i],cache.get(successIds[i], String.class));
                }
                this.noticeMessage(ruleNotice);
            }
            this.getPageCache().remove("successIds");
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // "noticetype" is the close of the recipient-selection form, and
        // "noticeClaimCloseCallBack" is the close of the match-confirm form.
        String actionId = closedCallBackEvent.getActionId();
        if("noticetype".equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            if(EmptyUtil.isEmpty(returnData)) {return;}
            Map<String, Object> noticeData = (Map<String, Object>) returnData;
            // When the chosen groups or roles contain no enabled user, the flow stops before
            // anything is written or pushed.
            if (!RecClaimHelper.checkEnableUserExist(noticeData)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。"
                        ,"ClaimRecWorkbenchList_10",
                        SYSTEMTYPE,new Object[0]));
                return;
            }
            String jsonString = SerializationUtils.toJsonString(noticeData);
            //消息通知
            String failidString = this.getPageCache().get("failids");
            // Relies on "failids" having been stored by execAutoClaim before the confirm dialog
            // was shown.
            String[] failids = failidString.split(",");
            Map<String, String> ruleNotice = new HashMap<>(failids.length);
            for(int i = 0; i < failids.length; i++){
                // Every failed id gets the same recipient JSON in the shared app cache and an
                // empty rule name entry, before "pushandsave" runs on those ids.
                cache.put(failids[i] + "rulesname", "");
                cache.put(failids[i], jsonString);
                ruleNotice.put(failids[i], jsonString);
            }

            Long[] ids = Arrays.stream(failids).mapToLong(Long::valueOf).boxed().toArray(Long[]::new);
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "bei_transdetail_cas", ids, OperateOption.create());

            // Ids that succeeded earlier are merged into the same notice map, with their
            // recipients taken from the app cache. A single send then covers both groups.
            String successString = this.getPageCache().get("successIds");
            if (EmptyUtil.isNotEmpty(successString)) {
                String[] successIds = successString.split(",");
                for(int i = 0; i < successIds.length; i++){
                    ruleNotice.put(successIds[i],cache.get(successIds[i], String.class));
                }
            }
            this.noticeMessage(ruleNotice);
            // The notice log is saved in its own new transaction, and try-with-resources closes
            // the handle afterwards.
            try(TXHandle tx = TX.requiresNew()){
                CasFlowConfirmLogHelper.saveNoticeLog(Arrays.stream(ids).collect(Collectors.toList()));
            }
            this.getPageCache().remove("successIds");
            this.getView().invokeOperation("refresh");
            // Results are shown after the refresh is requested, and the message text is rewritten
            // by showOperateResult.
            showOperateResult(result);
            // 通知认领成功后，写入生效规则信息（提前赋空值）
            List<Object> successPkIds = result.getSuccessPkIds();
            if (EmptyUtil.isNoEmpty(successPkIds)) {
                // Each pushed id maps to a single space as its rule name. The merge function keeps
                // the first value if an id repeats.
                Map<Object, String> idRuleNameMap = successPkIds.stream()
                        .collect(Collectors.toMap(id -> id, id -> " ", (id1, id2) -> id1));
                RecClaimHelper.updateRuleName(idRuleNameMap);
            }
        } else if ("noticeClaimCloseCallBack".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.isEmpty()) {return;}
            String returnNoticeId = (String) returnData.get("returnNoticeId");
            // The form returns the remaining ids as a JSON set, and they go through the same
            // autoclaim path as a run with no match scheme.
            Set<Object> noticeId = SerializationUtils.fromJsonString(returnNoticeId, Set.class);
            execAutoClaim(noticeId.toArray());
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if("claimnoticebillno".equals(fieldName)){
            // Default hyperlink handling is cancelled for the notice bill number column only.
            // Other columns keep the normal behaviour.
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            DynamicObject detail = QueryServiceHelper.queryOne("bei_transdetail_cas", "id,claimnoticebillno", new QFilter("id", "=", focusRowPkId).toArray());
            String recBillNo = detail.getString("claimnoticebillno");
            // Nothing opens when the detail has no notice bill number or no claim center bill
            // carries that number. Otherwise, the bill opens read-only in a new main tab.
            if(!StringUtils.isEmpty(recBillNo)){
                QFilter filter = new QFilter("billno", "=", recBillNo);
                DynamicObject recbillDo = QueryServiceHelper.queryOne("cas_claimcenterbill", "id", new QFilter[]{filter});
                if(!EmptyUtil.isEmpty(recbillDo)){
                    //打开认领中心单据
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setFormId("cas_claimcenterbill");
                    showParameter.setPkId(recbillDo.getLong("id"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    private DynamicObjectCollection queryCompanies(Object[] ids){
        // Only the company field is loaded, because the caller needs nothing else to count
        // distinct companies.
        return QueryServiceHelper.query("bei_transdetail_cas"
                , "company"
                , new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** 根据通知认领异常信息，传递单据信息，友好化显示
     * @param result 使用认领方法返回的OperationResult参数
     */
    private void showOperateResult(OperationResult result) {
        // With no error info, a success notification is shown and the messages are left as they
        // are.
        List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
        if (EmptyUtil.isEmpty(allErrorInfo)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "ClaimRecWorkbenchList_2", SYSTEMTYPE,new Object[0]));
        } else {
            // Messages containing the localized "redefine rule" text lose the part between the
            // first ASCII colon and the first full-width colon. For example, "A:B：C" becomes
            // "A：C". The edited result is then shown.
            String containsMessage = ResManager.loadKDString("请重新定义规则。",
                    "ClaimRecWorkbenchList_25", SYSTEMTYPE,new Object[0]);
            allErrorInfo.forEach(operateErrorInfo -> {
                String message = operateErrorInfo.getMessage();
                if (message.contains(containsMessage)) {
                    int start = message.indexOf(":");
                    int end = message.indexOf("：");
                    message = message.substring(0, start) + message.substring(end);
                    operateErrorInfo.setMessage(message);
                }
            });
            // 显示错误信息
            this.getView().showOperationResult(result);
        }
        }
}
