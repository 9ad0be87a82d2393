/*
 * Re-issues failed bank payments as new bills of the same entity, in a fixed call order.
 * prepareSignData refuses bills that already have a retry, then works in a new transaction. There
 * it moves the source bills to repay status with a guarded SQL update, saves them, clones each
 * one, saves the clones and queues a schedule sync for clones sourced from cas_paybill.
 * doSignOperation runs the sign operation on those clones. doSignOperateSuccess maps successful
 * clones back to their sources and triggers commitbe where requested. targetBillList and
 * sourceType are filled by prepareSignData and read by the later calls, so the same instance must
 * run it first.
 */
package kd.tmc.bei.formplugin.sign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.helper.BankBillCloneHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.sign.ISignExecutor;

public class RepaySignExecutor implements ISignExecutor {

    /**
     * 记录日志
     */
    private static Log logger = LogFactory.getLog(RepaySignExecutor.class);

    /**
     * Entity number of both the source bills and the clones; it picks the clone helper and the
     * pay-state column.
     */
    private String entityName;
    private List<DynamicObject> bankBillList;
    private Set<Object> needCommitBeIdList;
    /**
     * Passed to every clone helper, and also chooses the operation name in getId and
     * doSignOperation.
     */
    private boolean isBankBillAudit;
    /**
     * Source bill type handed to operations as srcEntityNumber; holds the value from the last bill
     * cloned.
     */
    private String sourceType;
    /**
     * Starts as unsaved clones, then is replaced by the reloaded saved clones, so later calls see
     * persisted ids.
     */
    private List<DynamicObject> targetBillList;
    private StringBuilder errorMessage = new StringBuilder();

    public RepaySignExecutor(List<DynamicObject> bankBillList, String entityName, List<Object> needCommitBeIdList,
                             boolean isBankBillAudit) {
        this.bankBillList = bankBillList;
        this.entityName = entityName;
        // Copied into a set so the per-bill contains checks are constant time; duplicate ids
        // collapse.
        this.needCommitBeIdList = new HashSet<>(needCommitBeIdList);
        this.isBankBillAudit = isBankBillAudit;
    }

    @Override
    public List<Object> prepareSignData() {
        // 校验已有失败重付单据弹窗提示
        boolean repayBillExists = QueryServiceHelper.exists(entityName,
                new QFilter[]{new QFilter("lastsourcebillid", QCP.in, bankBillList.stream().map(DataEntityBase::getPkValue).toArray())});
        if (repayBillExists) {
            throw new KDBizException(
                    ResManager.loadKDString("已有失败重付单据, 不允许再次失败重付。", "RepaySignExecutor_2",
                            "tmc-bei-formplugin", new Object[0]));

        }
        // 标记源单为重付状态
        for (DynamicObject bankBill : bankBillList) {
            // These in-memory changes are only persisted by the save after the SQL update
            // succeeds.
            bankBill.set("billstatus", BillStatusEnum.REPAY.getValue());
            bankBill.set("payunique", bankBill.getPkValue());
        }
        // 新事务中进行数据处理和保存
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // 1.更新源单状态
                String tableName = bankBillList.get(0).getDynamicObjectType().getAlias();
                // bei_bankpaybill keeps its pay state in fbankpaystate; the other supported
                // entities use fpaystate.
                String payStatusAlias = "bei_bankpaybill".equals(entityName) ? "fbankpaystate" : "fpaystate";
                List<Long> idList = bankBillList.stream().map(o -> (Long)o.getPkValue()).collect(Collectors.toList());
                // Only rows still audited and in pay state TF or PS are updated, so rows changed
                // concurrently drop out of the count.
                String sql =
                        "update " + tableName + " set fbillstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList)
                                + ") and fbillstatus = ? and (" + payStatusAlias + " = ? or " + payStatusAlias + " = ?)";
                int[] result = DB.executeBatch(DBRouteConst.TMC, sql,
                        Collections
                                .singletonList(new Object[] {BillStatusEnum.REPAY.getValue(), BillStatusEnum.AUDIT.getValue(),
                                        BeBillStatusEnum.TF.getValue(), BeBillStatusEnum.PS.getValue()}));
                // 更新结果
                if (result.length < 1 || result[0] != idList.size()) {
                    // For example, 3 ids with only 2 rows matching gives result[0] = 2, not 3.
                    // This throws, and the catch rolls the whole transaction back.
                    throw new KDBizException(
                            ResManager.loadKDString("单据状态已更新，请刷新最新状态再进行后续操作。", "GenerateBankPayBillService_1",
                                    "tmc-bei-business", new Object[0]));
                }
                SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
                // 2.生成目标单据
                targetBillList = new ArrayList<>(bankBillList.size());
                for (DynamicObject info : bankBillList) {
                    // Per-bill flag given to the clone helper, so each clone can differ on
                    // committing to BE.
                    boolean isCommitBe = needCommitBeIdList.contains(info.getPkValue());
                    DynamicObject billClone;
                    if ("bei_bankpaybill".equals(entityName)) {
                        billClone = BankBillCloneHelper.cloneBankPayBill(info, isCommitBe, isBankBillAudit);
                        // 源单类型
                        sourceType = info.getString("srcbilltype");
                    } else if ("bei_bankagentpay".equals(entityName)) {
                        billClone = BankBillCloneHelper.cloneBankAgentBill(info, isCommitBe, isBankBillAudit);
                        // 源单类型
                        sourceType = "cas_agentpaybill";
                    } else if ("bei_banktransupbill".equals(entityName) || "bei_banktransdownbill".equals(entityName)) {
                        billClone = BankBillCloneHelper.cloneBankTransBill(info, isCommitBe, isBankBillAudit);
                        // 源单类型
                        sourceType = "bei_banktransupbill".equals(entityName) ? "fca_transupbill" : "fca_transdownbill";
                    } else {
                        throw new IllegalArgumentException(ResManager.loadKDString("不支持的单据类型。", "RepaySignExecutor_0",
                                "tmc-bei-formplugin", new Object[0]));
                    }
                    // Clones get -1, while sources keep their own pk as payunique.
                    billClone.set("payunique", -1L);
                    targetBillList.add(billClone);
                }
                // 设置源单类型
                OperateOption operate = OperateOption.create();
                // For agent and transfer bills this value is fixed by entityName; for pay bills it
                // is the last bill's srcbilltype.
                operate.setVariableValue("srcEntityNumber", sourceType);
                OperationResult opResult =
                        TmcOperateServiceHelper.execOperate("save", entityName,
                                targetBillList.toArray(new DynamicObject[0]), operate);
                List<Object> successPkIdList = opResult.getSuccessPkIds();
                // Only successfully saved pks are reloaded and synced. If none saved,
                // targetBillList keeps the unsaved clones.
                if (successPkIdList != null && successPkIdList.size() > 0) {
                    // 刷新最新的分录状态
                    targetBillList = Arrays
                            .asList(TmcDataServiceHelper.load(successPkIdList.toArray(),
                                    targetBillList.get(0).getDataEntityType()));
                    syncPayScheInfo();
                }
                return successPkIdList;
            } catch (Exception e) {
                logger.error(e);
                // Marking rollback before rethrowing undoes the status update and both saves
                // together.
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 同步电子银行付款信息到付款排程
     */
    private void syncPayScheInfo() {
        try {
            // Reached only after a successful reload, but guarded so an empty list returns
            // quietly.
            if (targetBillList == null || targetBillList.size() == 0) {
                return;
            }
            // Only clones whose srcbilltype is cas_paybill are synced to the schedule.
            List<DynamicObject> bankPaymentBills = targetBillList.stream().filter(o -> "cas_paybill".equals(o.getString("srcbilltype")))
                    .collect(Collectors.toList());
            if (bankPaymentBills.size() == 0) {
                return;
            }
            // Keyed by each clone's sourcebillid with the clone id as value; insertion order is
            // kept, and a repeated sourcebillid keeps the last clone.
            Map<Long, Long> eBankBillIdsToBillIds = new LinkedHashMap<>(16);
            Map<Long, String> eBankBillIdsToNos = new HashMap<>(16);
            for (DynamicObject bankPaymentBill : bankPaymentBills) {
                long paymentId = bankPaymentBill.getLong("sourcebillid");
                long eBankBillId = bankPaymentBill.getLong("id");
                String eBankBillNo = bankPaymentBill.getString("billno");
                eBankBillIdsToBillIds.put(paymentId, eBankBillId);
                eBankBillIdsToNos.put(eBankBillId, eBankBillNo);
            }
            CommonParam param = new CommonParam();
            param.put("eBankBillIdsToBillIds", eBankBillIdsToBillIds);
            param.put("eBankBillIdsToNos", eBankBillIdsToNos);

            List<Long> payIds = bankPaymentBills.stream().map(o -> (Long)o.getPkValue()).collect(Collectors.toList());
            // 补偿事务
            ECGlobalSession.begin("SyncEBankPayInfoToSchedule", DBRouteConst.TMC, true);
            ECGlobalSession.setBusinessType("SyncEBankPayInfoToSchedule");
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessInfo(payIds.stream().map(String::valueOf).collect(Collectors.toList()));
            ECGlobalSession.register("tmc", "psd", "SyncEBankPayInfoToSchedule", param);
        } catch (Exception e) {
            // Failures are only logged, so a sync problem never aborts the save transaction.
            logger.error("error:", e);
        }
    }

    @Override
    public String getId() {
        return isBankBillAudit ? "audit" : "submit";
    }

    @Override
    public OperationResult doSignOperation(List<Object> dataIdList, OperateOption option) {
        // Covers an instance that did not run prepareSignData: the clones are loaded from the
        // given ids.
        if (targetBillList == null) {
            // 重新加载目标单
            DynamicObject[] bankBillArr = BusinessDataServiceHelper.load(dataIdList.toArray(), EntityMetadataCache.getDataEntityType(entityName));
            targetBillList = new ArrayList<>();
            targetBillList.addAll(Arrays.asList(bankBillArr));
        }
        // 计算 审核/提交 op
        String signOp = isBankBillAudit ? "audit" : "submit";
        // 设置源单类型
        option.setVariableValue("srcEntityNumber", sourceType);
        // 执行操作，不抛出异常
        return TmcOperateServiceHelper.execOperateWithoutThrow(signOp, entityName, dataIdList.toArray(),
                option);
    }

    @Override
    public void doSignOperateSuccess(List<Object> successIdList) {

        // Keeps clones whose pk succeeded and finds each one's source bill through
        // lastsourcebillid. Clones with no matching source are dropped, and a source is listed
        // once.
        DynamicObject[] successSourceBillList = targetBillList.stream()
                .filter(o -> successIdList.contains(o.getPkValue()))
                .map(o -> bankBillList.stream()
                        .filter(t -> t.getPkValue().equals(o.get("lastsourcebillid"))).findFirst().orElse(null))
                .filter(Objects::nonNull).distinct().toArray(DynamicObject[]::new);

        // 需要提交Be的
        Object[] needCommitBeBankIdArr = Arrays.stream(successSourceBillList)
                .filter(o -> needCommitBeIdList.contains(o.getPkValue()))
                .map(o -> targetBillList.stream()
                        .filter(t -> t.get("lastsourcebillid").equals(o.getPkValue())).findFirst().orElse(null))
                .filter(Objects::nonNull).distinct().map(DataEntityBase::getPkValue).toArray();
        // commitbe runs on the matching clones only when at least one success was flagged for BE.
        if (needCommitBeBankIdArr.length > 0) {
            TmcOperateServiceHelper.execOperate("commitbe", entityName, needCommitBeBankIdArr, OperateOption.create());
        }
    }

    @Override
    public void doSignOperateFailed(Exception e) {

    }

    @Override
    public String getErrorMessage() {
        // Returns null rather than an empty string when nothing was recorded.
        return errorMessage.length() > 0 ? errorMessage.toString() : null;
    }
}
