/*
 * Tests RepaySignExecutor on saved, audited payment bills, calling its steps in the order the
 * signing framework uses. prepareSignData is expected to mark each source, save one clone per
 * source in the same order, and queue a schedule-sync record for a clone of a cas_paybill source
 * only. doSignOperation then runs submit or audit on the clones, as set by the last constructor
 * argument. Its success ids feed doSignOperateSuccess, which commits to the bank only the clones
 * of the sources listed in the third argument. The static OperationServiceHelper.SERVICES map is
 * shared, so a stub put there is removed in a finally block.
 */
package kd.tmc.bei.formplugin.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Failed payments repaid through RepaySignExecutor, called in the signing framework's order. */
class RepaySignExecutorTest {

    /** Audited source bills with these pay states (column bankpaystate or paystate), loaded as the caller passes them. */
    private static List<DynamicObject> bills(String entity, String... payStates) {
        // The pay-state column depends on the entity: bei_bankpaybill uses bankpaystate and the
        // other entities use paystate.
        String payState = "bei_bankpaybill".equals(entity) ? "bankpaystate" : "paystate";
        DynamicObject[] bills = new DynamicObject[payStates.length];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            bills[i].set("billno", "RPY" + i);
            bills[i].set("billstatus", "C");
            bills[i].set(payState, payStates[i]);
            // Bill 0 gets srcbilltype cas_paybill and sourcebillid 900, while bill 1 gets
            // cas_agentpaybill and 901. That difference is why only the first clone is expected in
            // the sync queue.
            bills[i].set("srcbilltype", i == 0 ? "cas_paybill" : "cas_agentpaybill");
            bills[i].set("sourcebillid", 900L + i);
        }
        SaveServiceHelper.save(bills);
        // The bills are reloaded by primary key after saving, so the executor receives stored
        // objects in the same order as payStates.
        return Arrays.asList(BusinessDataServiceHelper.load(Arrays.stream(bills).map(DynamicObject::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType(entity)));
    }

    private static DynamicObject load(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    @Test
    void prepareMarksSourcesAndSavesClones() {
        List<DynamicObject> sources = bills("bei_bankpaybill", "TF", "PS");
        // Source 0's key in the third argument flags it for the bank commit. false selects submit
        // rather than audit.
        RepaySignExecutor executor = new RepaySignExecutor(sources, "bei_bankpaybill",
                Collections.singletonList(sources.get(0).getPkValue()), false);
        List<Object> ids = executor.prepareSignData();
        assertEquals(2, ids.size());
        for (DynamicObject source : sources) {
            DynamicObject stored = load(source.getPkValue(), "bei_bankpaybill");
            // Each source is expected to move to status R, with payunique set to its own key.
            assertEquals("R", stored.getString("billstatus"));
            assertEquals(source.getPkValue(), stored.get("payunique"));
        }
        for (int i = 0; i < 2; i++) {
            DynamicObject clone = load(ids.get(i), "bei_bankpaybill");
            assertEquals(sources.get(i).getPkValue(), clone.get("lastsourcebillid"));
            // A clone copies its source's billno with "-R" appended, for example RPY0-R. It starts
            // in status A with an empty pay state and payunique -1, and lastsourcebillid points
            // back to its source.
            assertEquals("RPY" + i + "-R", clone.getString("billno"));
            assertEquals("A", clone.getString("billstatus"));
            assertEquals("", clone.getString("bankpaystate"));
            assertEquals(-1L, clone.get("payunique"));
        }
        // only the clone of the cas_paybill source is queued for the schedule sync
        DynamicObject sync = QueryServiceHelper.queryOne("kdtx_record", "businesstype,service,param",
                new QFilter[]{new QFilter("businessinfo", "=", ids.get(0).toString())});
        assertEquals("SyncEBankPayInfoToSchedule", sync.getString("businesstype"));
        assertEquals("tmc/psd/SyncEBankPayInfoToSchedule", sync.getString("service"));
        // The sync param maps sourcebillid 900 to the clone's id, for example "900":<clone id>.
        assertTrue(sync.getString("param").contains("\"900\":" + ids.get(0)));
        assertFalse(QueryServiceHelper.exists("kdtx_record", new QFilter[]{new QFilter("businessinfo", "like", "%" + ids.get(1) + "%")}));

        // a second repay of the same sources is refused: a retry already exists
        KDBizException e = assertThrows(KDBizException.class,
                () -> new RepaySignExecutor(sources, "bei_bankpaybill", Collections.emptyList(), false).prepareSignData());
        assertEquals("已有失败重付单据, 不允许再次失败重付。", e.getMessage());
    }

    @Test
    void guardedUpdateCountingFewerRowsRollsAllBack() {
        // Source 1 carries state TS instead of TF. The guarded status update therefore counts
        // fewer rows than sources, and the whole preparation is expected to roll back. Source 0
        // stays in C and neither source gets a clone.
        List<DynamicObject> sources = bills("bei_bankagentpay", "TF", "TS");
        KDBizException e = assertThrows(KDBizException.class,
                () -> new RepaySignExecutor(sources, "bei_bankagentpay", Collections.emptyList(), false).prepareSignData());
        assertEquals("单据状态已更新，请刷新最新状态再进行后续操作。", e.getMessage());
        assertEquals("C", load(sources.get(0).getPkValue(), "bei_bankagentpay").getString("billstatus"));
        assertFalse(QueryServiceHelper.exists("bei_bankagentpay", new QFilter[]{new QFilter("lastsourcebillid", QCP.in,
                new Object[]{sources.get(0).getPkValue(), sources.get(1).getPkValue()})}));
    }

    @Test
    void signOperationRunsOnClones() {
        // the executor built for audit audits the clones, as its getId says
        List<DynamicObject> sources = bills("bei_banktransupbill", "TF", "TF");
        RepaySignExecutor executor = new RepaySignExecutor(sources, "bei_banktransupbill", Collections.emptyList(), true);
        List<Object> ids = executor.prepareSignData();
        // With the audit flag true, every clone is expected to succeed in order and end in status
        // C.
        OperationResult result = executor.doSignOperation(ids, OperateOption.create());
        assertEquals(ids, result.getSuccessPkIds());
        for (Object id : ids) {
            assertEquals("C", load(id, "bei_banktransupbill").getString("billstatus"));
        }
    }

    @Test
    void commitToBankRunsOnFlaggedClones() {
        List<DynamicObject> sources = bills("bei_bankpaybill", "TF", "TF");
        RepaySignExecutor executor = new RepaySignExecutor(sources, "bei_bankpaybill",
                Collections.singletonList(sources.get(1).getPkValue()), false);
        List<Object> ids = executor.prepareSignData();
        List<Object> committed = new ArrayList<>();
        // The stub records which keys reach commitbe. The finally block removes it so that the
        // static map does not carry it into other tests.
        OperationServiceHelper.SERVICES.put("bei_bankpaybill.commitbe", r -> committed.addAll(r.getSuccessPkIds()));
        try {
            executor.doSignOperateSuccess(executor.doSignOperation(ids, OperateOption.create()).getSuccessPkIds());
        } finally {
            OperationServiceHelper.SERVICES.remove("bei_bankpaybill.commitbe");
        }
        // Only the clone of source 1, the flagged source, is committed; the clone at index 0 is
        // only submitted.
        assertEquals(Collections.singletonList(ids.get(1)), committed);
        // built for submit, the clones are submitted
        assertEquals("B", load(ids.get(0), "bei_bankpaybill").getString("billstatus"));
    }
}
