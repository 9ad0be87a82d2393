/*
 * Drives the bank log form through stored logs and checks what its edit plugin shows. It covers
 * the sent message pretty-printed with tabs, messages read from a separate bei_banklog_new record
 * sharing the log's id, and detail amounts masked when the source agent-pay bill is encrypted. It
 * also covers details and entry rows narrowed to one tracked bill number. Each test saves its data
 * first and then opens the form by primary key. The helpers build and open the log and pull the
 * parsed detail array back out of the form.
 */
package kd.tmc.bei.formplugin.banklog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** BankLogTreeEdit on the bank log form bei_banklog. */
class BankLogTreeEditTest {

    /**
     * Two details with sequence IDs 11 and 12 and amounts 100 and 200, parsed by both the masking
     * and the tracking test.
     */
    private static final String DETAILS = "{\"body\":{\"details\":[{\"detailSeqID\":\"11\",\"amount\":100},{\"detailSeqID\":\"12\",\"amount\":200}]}}";

    /**
     * Builds an unsaved object of the entity's registered type; callers set its fields and save it
     * themselves.
     */
    private static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Stores a log with rows (bill number, bill id) and opens it, tracking trackBillNo when given. */
    private static FormView open(String logType, String sourceType, String trackBillNo, String sendInfo, Object... rows) {
        DynamicObject log = newObject("bei_banklog");
        log.set("banklogtype", logType);
        log.set("sourcebilltype", sourceType);
        log.set("sendinfo", sendInfo);
        // Every log gets the same exception text, which showsMessagesFromLogStore expects back in
        // sendexceptioninfo_tag.
        log.set("sendexceptioninfo", "timeout");
        // An odd number of row values throws ArrayIndexOutOfBoundsException when reading rows[i +
        // 1].
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
            row.set("e_billnumber", rows[i]);
            row.set("e_billid", rows[i + 1]);
        }
        // Saved before opening because the form is opened by this primary key, not handed the
        // in-memory object.
        SaveServiceHelper.save(new DynamicObject[]{log});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bei_banklog");
        parameter.setPkId(log.getPkValue());
        // Passed even when null; the message and masking tests pass null and expect every detail
        // kept.
        parameter.setCustomParam("trackBillNo", trackBillNo);
        return FormRuntime.open(parameter);
    }

    /**
     * Reads the form's sendinfo_tag text rather than the stored sendinfo, so it sees the details
     * after masking or tracking.
     */
    private static JSONArray details(FormView view) {
        return JSON.parseObject((String) view.getModel().getValue("sendinfo_tag")).getJSONObject("body").getJSONArray("details");
    }

    @Test
    void showsMessagesFromLogStore() {
        FormView own = open("query", "bei_bankpay", null, "{\"body\":{\"acct\":\"A1\"}}");
        // The stored sendinfo is shown pretty-printed with tab indents and newlines.
        assertEquals("{\n\t\"body\":{\n\t\t\"acct\":\"A1\"\n\t}\n}", own.getModel().getValue("sendinfo_tag"));
        assertEquals("timeout", own.getModel().getValue("sendexceptioninfo_tag"));

        // A bei_banklog_new record with the log's own id supplies the messages on the next
        // opening, replacing the sendinfo saved on the log.
        DynamicObject stored = newObject("bei_banklog_new");
        stored.set("id", own.getModel().getDataEntity().getPkValue());
        stored.set("sendinfo_tag", "{\"head\":{\"no\":1}}");
        stored.set("receiveinfo_tag", "{\"code\":\"0\"}");
        stored.set("bizexceptioninfo_tag", "biz error");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        FormView view = FormRuntime.openBill("bei_banklog", stored.getPkValue());
        assertEquals("{\n\t\"head\":{\n\t\t\"no\":1\n\t}\n}", view.getModel().getValue("sendinfo_tag"));
        assertEquals("{\n\t\"code\":\"0\"\n}", view.getModel().getValue("receiveinfo_tag"));
        assertEquals("biz error", view.getModel().getValue("bizexceptioninfo_tag"));
        // Filling the message fields while loading must not leave the model marked as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void masksEncryptedAgentPayAmounts() {
        // The nanosecond suffix keeps this bill number from colliding with agent-pay bills stored
        // by earlier runs.
        String billNo = "AP" + System.nanoTime();
        DynamicObject agentPay = newObject("bei_bankagentpay");
        agentPay.set("billno", billNo);
        agentPay.set("isencryption", true);
        SaveServiceHelper.save(new DynamicObject[]{agentPay});
        FormView view = open("pay", "bei_bankagentpay", null, DETAILS, billNo, 11L);
        JSONArray details = details(view);
        // Both amounts are masked although the log has only one entry row.
        assertEquals("**.**", details.getJSONObject(0).get("amount"));
        assertEquals("**.**", details.getJSONObject(1).get("amount"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("isencryption"));
        // For an encrypted source the isencryption field keeps its untouched visibility (null);
        // for another source it is hidden.
        assertNull(view.getVisible("isencryption"));

        // A bank pay log with no rows keeps the raw amounts, 100 coming back as an integer from
        // the parsed JSON.
        FormView other = open("pay", "bei_bankpay", null, DETAILS);
        assertEquals(100, details(other).getJSONObject(0).get("amount"));
        assertEquals(Boolean.FALSE, other.getVisible("isencryption"));
    }

    @Test
    void trackBillNoKeepsTrackedDetail() {
        // Tracking B2 out of two rows should leave only the detail with sequence ID 12 and only
        // the B2 entry row, without marking the model changed.
        FormView view = open("pay", "bei_bankpay", "B2", DETAILS, "B1", 11L, "B2", 12L);
        JSONArray details = details(view);
        assertEquals(1, details.size());
        assertEquals("12", ((JSONObject) details.get(0)).get("detailSeqID"));
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("B2", view.getModel().getValue("e_billnumber", 0));
        assertFalse(view.getModel().getDataChanged());
    }

}
