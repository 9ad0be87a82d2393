/*
 * Checks the list plugins of the collection and payment workbenches, running most cases once per
 * Bench constant so each operation is checked against both detail entities and their business
 * bills. Helpers store details and bills for one organisation, account and currency held in
 * instance fields. They find stored details among the list rows, select them and invoke operation
 * keys, then read the latest notice, confirm or shown form. JUnit builds a new instance for each
 * test method by default, so each test gets its own organisation, account and currency. Cases
 * cover tab filters, bill-number links, auto matching and write-off, generation by rule, by hand
 * and by merge under locks, receipts and child-form returns.
 */
package kd.tmc.bei.formplugin.workbench;

import static kd.tmc.bei.formplugin.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.formplugin.elec.ElecReceiptTest;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

/** RecWorkbenchList (bei_intelrec_list) and PassivePayWorkbenchList (bei_intelpay_list). */
class WorkbenchTest {

    /** A workbench: detail entity, its business bill (account and amount fields), the detail's amount field. */
    enum Bench {
        /**
         * The collection bench: credit amounts on details, a receipt bill with accountbank and
         * actrecamt, and the RecWorkbenchList plugin.
         */
        REC("bei_intelrec", "cas_recbill", "accountbank", "actrecamt", "creditamount", RecWorkbenchList.class),
        /**
         * The payment bench: debit amounts on details, a payment bill with payeracctbank and
         * actpayamt, and the PassivePayWorkbenchList plugin.
         */
        PAY("bei_intelpay", "cas_paybill", "payeracctbank", "actpayamt", "debitamount", PassivePayWorkbenchList.class);

        /**
         * entity is the detail entity, and its list form id is entity plus "_list". bill is the
         * business bill, acct and billAmt are that bill's account and amount fields, and amt is
         * the detail's amount field.
         */
        final String entity, bill, acct, billAmt, amt;
        /**
         * The plugin class is the key used to fetch the running plugin instance from the list
         * view.
         */
        final Class<? extends AbstractListPlugin> plugin;

        Bench(String entity, String bill, String acct, String billAmt, String amt, Class<? extends AbstractListPlugin> plugin) {
            this.entity = entity;
            this.bill = bill;
            this.acct = acct;
            this.billAmt = billAmt;
            this.amt = amt;
            this.plugin = plugin;
        }

        /**
         * Gives "rec" or "pay", the type value stored on generation and write-off rules.
         * Smart-match schemes instead use the upper-case name().
         */
        String type() {
            return name().toLowerCase();
        }

        /**
         * This is the business-info form expected from dohand. handmerge expects its call
         * parameter to be this id plus "merge".
         */
        String bizInfo() {
            return this == REC ? "cas_recbizinfo" : "cas_paybizinfo";
        }
    }

    private final DynamicObject org = store("bos_org", "name", "org");
    private final DynamicObject currency = store("bd_currency", "name", "CNY");
    private final DynamicObject account = store("bd_accountbanks", "name", "acct");

    /** A pending, not written-off detail of 100 of this test's organisation, account and currency. */
    private DynamicObject detail(Bench b, Object... fieldValues) {
        // The base array holds 14 entries, seven field-value pairs. copyOf pads it with nulls to
        // make room, and arraycopy writes the caller's pairs after the defaults. Callers pass a
        // default field again, such as company or the amount, to give a detail a different value.
        // nanoTime keeps bill numbers apart within one run.
        Object[] all = Arrays.copyOf(new Object[]{"billno", "D" + System.nanoTime(), "company", org, "accountbank", account,
                "currency", currency, b.amt, new BigDecimal("100"), "receredtype", "0", "writeoffstatus", "0"}, 14 + fieldValues.length);
        System.arraycopy(fieldValues, 0, all, 14, fieldValues.length);
        return store(b.entity, all);
    }

    private DynamicObject bizBill(Bench b, String amount, Object... fieldValues) {
        // The same padding scheme with five default pairs, so extra pairs start at index 10. The
        // amount string is parsed into a BigDecimal, so "100" equals a default detail's amount.
        Object[] all = Arrays.copyOf(new Object[]{"billno", "B" + System.nanoTime(), "org", org, b.acct, account,
                "currency", currency, b.billAmt, new BigDecimal(amount)}, 10 + fieldValues.length);
        System.arraycopy(fieldValues, 0, all, 10, fieldValues.length);
        return store(b.bill, all);
    }

    private void rule(Bench b) {
        // Enables a bill generation rule of this bench's type for the test organisation; the
        // dorule cases need it.
        store("cas_recpayrule", "enable", "1", "type", b.type(), "company", org);
    }

    private static void scheme(Bench b) {
        // Enables a smart-match scheme for the bench with no organisation field. The automatch and
        // partial-match cases depend on it being present.
        store("cas_smartmatch", "enable", "1", "biztype", b.name());
    }

    private static DynamicObject reload(Bench b, DynamicObject detail) {
        // Reads the detail back from storage by primary key, so assertions see what an operation
        // saved rather than the test's own object.
        return BusinessDataServiceHelper.loadSingle(detail.getPkValue(), b.entity);
    }

    private static int index(ListView v, DynamicObject detail) {
        // Linear scan of the current rows by primary key. Tests also call it only to assert that a
        // detail is listed, because a missing detail throws AssertionError.
        for (int i = 0; i < v.getRows().size(); i++) {
            if (detail.getPkValue().equals(v.getRows().get(i).getPkValue())) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + detail);
    }

    private static void select(ListView v, DynamicObject... details) {
        // Maps each detail to its row index before selecting, so an unlisted detail fails the test
        // here.
        v.selectRows(Arrays.stream(details).mapToInt(d -> index(v, d)).toArray());
    }

    private static void run(ListView v, String key, DynamicObject... details) {
        select(v, details);
        v.invokeOperation(key);
    }

    private static void assertNotice(FormView v, String type, String text) {
        // Takes the newest notification; with none, the size()-1 index is -1 and the call throws.
        // The notice text doubles as the failure message.
        FormView.Notice notice = v.getNotifications().get(v.getNotifications().size() - 1);
        assertEquals(type, notice.type);
        assertTrue(notice.text.contains(text), notice.text);
    }

    private static FormShowParameter shown(FormView v) {
        // Returns the most recently shown form; an empty list throws the same way.
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Steps through key-value pairs two at a time. An odd length throws on the missing value,
        // and a repeated key keeps its later value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void tabsFilterByConfirmationStatus(Bench b) {
        DynamicObject pending = detail(b);
        DynamicObject confirmed = detail(b, "receredtype", "3");
        DynamicObject noNeed = detail(b, "receredtype", "4");
        ListView v = FormRuntime.openList(b.entity + "_list");
        index(v, pending);
        // The default tab must list the pending detail and hide the confirmed one.
        assertTrue(v.getRows().stream().noneMatch(r -> r.getPkValue().equals(confirmed.getPkValue())));
        ((Tab) v.getControl("recordstatustab")).select("alrecord");
        // Only the payment list sets recordbotn when the tab changes: "1" for the confirmed tab,
        // "2" for the no-need tab. The collection list leaves it null.
        assertEquals(b == Bench.PAY ? "1" : null, v.getModel().getValue("recordbotn"));
        index(v, confirmed);
        assertTrue(v.getRows().stream().noneMatch(r -> r.getPkValue().equals(pending.getPkValue())));
        ((Tab) v.getControl("recordstatustab")).select("noneedrecord");
        assertEquals(b == Bench.PAY ? "2" : null, v.getModel().getValue("recordbotn"));
        // receredtype "4" shows only under the no-need tab.
        index(v, noNeed);
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void billNumberOpensGeneratedBill(Bench b) {
        // First path: a bill referenced from the detail's own entry row by type and id.
        DynamicObject entered = bizBill(b, "1");
        DynamicObject withEntry = detail(b);
        withEntry.getDynamicObjectCollection("recedbillentry").addNew().set("e_recedbilltype", b.bill);
        withEntry.getDynamicObjectCollection("recedbillentry").get(0).set("e_recedbillid", entered.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{withEntry});
        DynamicObject pushed = bizBill(b, "2");
        DynamicObject linked = detail(b);
        // Second path: a link record from bei_transdetail_cas to the pushed bill, with no entry
        // row on the detail.
        store("bos_billlink", "srcentity", "bei_transdetail_cas", "srcid", linked.getPkValue(), "tgtentity", b.bill, "tgtid", pushed.getPkValue());
        // Third path: a detail with neither an entry nor a link.
        DynamicObject none = detail(b);
        ListView v = FormRuntime.openList(b.entity + "_list");

        v.hyperLinkClick("e_recedbillnumber", index(v, withEntry));
        assertEquals(b.bill, shown(v).getFormId());
        assertEquals(entered.getPkValue(), ((BillShowParameter) shown(v)).getPkId());
        v.hyperLinkClick("recedbillnumber", index(v, linked));
        assertEquals(pushed.getPkValue(), ((BillShowParameter) shown(v)).getPkId());
        v.hyperLinkClick("recedbillnumber", index(v, none));
        // With no bill to open, the click runs the trackdown operation instead of showing a form.
        assertEquals("trackdown", v.getOperations().get(v.getOperations().size() - 1).key);

        // Calling the plugin handler directly with no focus row must raise the choose-data error.
        v.getBillList().setFocusRow(null);
        v.getPlugin(b.plugin).billListHyperLinkClick(new HyperLinkClickArgs(new HyperLinkClickEvent(v.getBillList(), "recedbillnumber")));
        assertNotice(v, "error", "请选择要执行的数据。");
    }

    @Test
    void synonymPayBillAndClaimedReceipt() {
        // Stores a bos_billtype with id 1 directly. A payment bill of that type is expected to
        // open in the synonym form.
        DynamicObject synonymType = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_billtype"));
        synonymType.set("id", 1L);
        SaveServiceHelper.save(new DynamicObject[]{synonymType});
        DynamicObject payBill = bizBill(Bench.PAY, "3", "billtype", 1L);
        DynamicObject payDetail = detail(Bench.PAY);
        payDetail.getDynamicObjectCollection("recedbillentry").addNew().set("e_recedbilltype", "cas_paybill");
        payDetail.getDynamicObjectCollection("recedbillentry").get(0).set("e_recedbillnumber", payBill.getString("billno"));
        payDetail.getDynamicObjectCollection("recedbillentry").get(0).set("e_recedbillid", payBill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{payDetail});
        ListView pay = FormRuntime.openList("bei_intelpay_list");
        pay.hyperLinkClick("e_recedbillnumber", index(pay, payDetail));
        // The bill type of the linked payment bill changes the form id that opens, not just the
        // record.
        assertEquals("cas_paybill_synonym", shown(pay).getFormId());
        // A claim-noticed collection detail opens only its cas_recbill entry.
        DynamicObject recBill = bizBill(Bench.REC, "4");
        DynamicObject claimed = detail(Bench.REC, "claimnoticebillno", "CN");
        claimed.getDynamicObjectCollection("recedbillentry").addNew().set("e_recedbilltype", "cas_recbill");
        claimed.getDynamicObjectCollection("recedbillentry").get(0).set("e_recedbillid", recBill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{claimed});
        ListView rec = FormRuntime.openList("bei_intelrec_list");
        rec.hyperLinkClick("e_recedbillnumber", index(rec, claimed));
        assertEquals(recBill.getPkValue(), ((BillShowParameter) shown(rec)).getPkId());
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void automatch(Bench b) {
        // Three details: claim-noticed, written off ("2") and a plain pending one. Each is run
        // alone so each rejection message can be checked.
        DynamicObject claimed = detail(b, "claimnoticebillno", "CN");
        DynamicObject writtenOff = detail(b, "writeoffstatus", "2");
        DynamicObject d = detail(b);
        ListView v = FormRuntime.openList(b.entity + "_list");
        run(v, "automatch", claimed);
        assertNotice(v, "tip", "已进行通知认领，请取消通知认领后再执行操作。");
        run(v, "automatch", writtenOff);
        assertNotice(v, "tip", "请选择未核销的数据执行操作。");
        run(v, "automatch", d);
        assertNotice(v, "tip", "自动匹配");
        // With no scheme enabled, the plain detail yields only a tip and no result form.
        assertTrue(v.getShownForms().isEmpty());

        scheme(b);
        // Bill amount 100 equals the default detail amount, so the now-enabled scheme has a match.
        DynamicObject bill = bizBill(b, "100");
        run(v, "automatch", d);
        FormShowParameter result = shown(v);
        assertEquals("cas_automatchresult", result.getFormId());
        assertEquals("1", result.getCustomParam("selectedSize"));
        // The result form carries the operation number under which the match result was stored.
        // The stored row pairs the bill number with the detail id.
        DynamicObject saved = QueryServiceHelper.queryOne("cas_autocalresult", "name,entryentity.billid",
                new QFilter[]{new QFilter("number", "=", result.getCustomParam("thisOpnumber"))});
        assertEquals(bill.getString("billno"), saved.getString("name"));
        assertEquals(d.getPkValue().toString(), saved.getString("entryentity.billid"));
        int refreshes = v.getRefreshCount();
        // Closing the result form must refresh the list exactly once.
        v.returnFromChild(result, null);
        assertEquals(refreshes + 1, v.getRefreshCount());
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void autowriteoff(Bench b) {
        // A write-off rule is enabled first, so the earlier messages come from the selected data
        // and not from a missing rule.
        store("cas_writeoff_rule", "enable", "1", "type", b.type());
        DynamicObject claimed = detail(b, "claimnoticebillno", "CN");
        DynamicObject d = detail(b);
        ListView v = FormRuntime.openList(b.entity + "_list");
        run(v, "autowriteoff", claimed);
        assertNotice(v, "tip", "选择的所有数据都已进行通知认领");
        run(v, "autowriteoff", d);
        assertNotice(v, "tip", "无自动核销结果。");

        bizBill(b, "100");
        // The claim-noticed detail is skipped and only the plain one reaches the result, hence
        // selectedSize "1".
        run(v, "autowriteoff", claimed, d);
        assertEquals("cas_autowriteoffresultv", shown(v).getFormId());
        assertEquals("1", shown(v).getCustomParam("selectedSize"));
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void doruleCollectsErrorsAndGeneratesByRule(Bench b) {
        rule(b);
        // A second organisation has no generation rule, so a detail under it fails with the
        // no-rule error.
        DynamicObject otherOrg = store("bos_org", "name", "other");
        DynamicObject good = detail(b);
        DynamicObject locked = detail(b);
        // The claim-noticed detail also has a KD flag: two errors, one failed detail.
        DynamicObject[] selected = {detail(b, "claimnoticebillno", "CN", "kdretflag", "KD"),
                detail(b, "writeoffstatus", "1"), detail(b, "company", otherOrg), locked, good};
        List<String> lock = Collections.singletonList(locked.getPkValue().toString());
        // Another operation holds the mutex on the locked detail during the run. The lock is
        // released only after the run, so dorule must report that detail as failed.
        MutexServiceHelper.batchRequest(lock, b.entity, "other");
        ListView v = FormRuntime.openList(b.entity + "_list");
        int refreshes = v.getRefreshCount();
        run(v, "dorule", selected);
        MutexServiceHelper.batchRelease(lock, b.entity, "other");
        // The operation refreshes the list once regardless of the mixed outcome.
        assertEquals(refreshes + 1, v.getRefreshCount());

        FormShowParameter result = shown(v);
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals("共5张单据，成功1张，失败4张。", result.getCustomParam("title"));
        assertTrue(result.getCustomParam("errorMsg").toString().contains("没有适用的生单规则"));
        DynamicObject generated = reload(b, good);
        // A generated detail is expected to move to receredtype "3" and gain an entry pointing at
        // the new bill.
        assertEquals("3", generated.getString("receredtype"));
        DynamicObject entry = generated.getDynamicObjectCollection("recedbillentry").get(0);
        assertEquals(b.bill, entry.getString("e_recedbilltype"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entry.get("e_recedbillid"), b.bill);
        // The generated bill refers back to the detail as its source and carries the detail's 100
        // as its amount. pkNumbers maps the detail pk to that bill number.
        assertEquals(good.getPkValue(), bill.get("sourcebillid"));
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal(b.billAmt)));
        assertEquals(entry.getString("e_recedbillnumber"), ((Map<?, ?>) result.getCustomParam("pkNumbers")).get(good.getPkValue()));
        List<String> goodLock = Collections.singletonList(good.getPkValue().toString());
        // Another request for the good detail's lock succeeds, so dorule did not leave it locked.
        assertTrue(MutexServiceHelper.batchRequest(goodLock, b.entity, "x").get(goodLock.get(0)));
        MutexServiceHelper.batchRelease(goodLock, b.entity, "x");
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void doruleSingleDetail(Bench b) {
        rule(b);
        // A single KD-flagged detail gets a tip, and a single good detail gets a success notice
        // instead of the result form.
        DynamicObject kd = detail(b, "kdretflag", "KD");
        DynamicObject good = detail(b);
        ListView v = FormRuntime.openList(b.entity + "_list");
        run(v, "dorule", kd);
        assertNotice(v, "tip", "该交易明细有“KD标识”信息");
        run(v, "dorule", good);
        assertNotice(v, "success", "按规则生单成功。");
        assertEquals("3", reload(b, good).getString("receredtype"));
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void doruleWithPartialMatchOpensConfirm(Bench b) {
        rule(b);
        scheme(b);
        // One bill of 100 matches the 100 detail but not the 200 one.
        bizBill(b, "100");
        DynamicObject matched = detail(b);
        DynamicObject unmatched = detail(b, b.amt, new BigDecimal("200"));
        DynamicObject rejected = detail(b, "claimnoticebillno", "CN", "kdretflag", "KD");
        ListView v = FormRuntime.openList(b.entity + "_list");
        // The matched detail is held for confirmation, the unmatched one is generated and the
        // claim-noticed KD detail fails. Worked out: 3 total, 1 success, 1 failure, 1 awaiting
        // confirmation.
        run(v, "dorule", matched, unmatched, rejected);
        // The result form is shown first and the confirm form last.
        assertEquals("共3张单据，成功1张，失败1张，待生单确认1张。", v.getShownForms().get(0).getCustomParam("title"));
        FormShowParameter confirm = shown(v);
        assertEquals("cas_enterconfirm", confirm.getFormId());
        assertEquals("rule", confirm.getCustomParam("opflag"));
        assertEquals("1", confirm.getCustomParam("successIds"));
        // The held detail stays pending at "0", while the generated one moves to "3".
        assertEquals("0", reload(b, matched).getString("receredtype"));
        assertEquals("3", reload(b, unmatched).getString("receredtype"));
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void dohandGeneratesByHandAfterAutoMatch(Bench b) {
        scheme(b);
        // The scheme and the 100 bill let the 100 detail auto-match before generation by hand.
        bizBill(b, "100");
        DynamicObject kd = detail(b, "kdretflag", "KD");
        DynamicObject matched = detail(b, "oppbanknumber", "OPP");
        DynamicObject unmatched = detail(b, "oppbanknumber", "OPP", b.amt, new BigDecimal("200"));
        // The 300 detail is not claim-noticed when the dialog opens.
        DynamicObject late = detail(b, b.amt, new BigDecimal("300"));
        ListView v = FormRuntime.openList(b.entity + "_list");
        run(v, "dohand", kd);
        assertNotice(v, "tip", "KD标识");
        assertTrue(v.getShownForms().isEmpty());

        run(v, "dohand", matched, unmatched, late);
        FormShowParameter info = shown(v);
        assertEquals(b.bizInfo(), info.getFormId());
        assertEquals(b.bizInfo(), info.getCustomParam("call"));
        assertEquals("OPP", info.getCustomParam("oppBankNumber"));
        // The dialog gets the opposite bank number and account from the selected details.
        assertEquals(account.getPkValue(), info.getCustomParam("accountBankId"));
        // Claim-noticed while the dialog is open: only the collection workbench checks again.
        late.set("claimnoticebillno", "CN");
        SaveServiceHelper.save(new DynamicObject[]{late});
        // The returned map names the bill and a billstatus of "B". The bill generated for the
        // unmatched detail must carry that status.
        v.returnFromChild(info, new HashMap<>(map("handleBill", "bill", "billstatus", "B")));
        FormShowParameter confirm = shown(v);
        assertEquals("cas_enterconfirm", confirm.getFormId());
        assertEquals("hand", confirm.getCustomParam("opflag"));
        // The collection workbench re-checks and drops the late detail, so "1" is expected; the
        // payment one keeps it, so "2" is expected. Only the collection return also shows the
        // result summary just before the confirm form.
        assertEquals(b == Bench.REC ? "1" : "2", confirm.getCustomParam("successIds"));
        if (b == Bench.REC) {
            assertEquals("共3张单据，成功1张，失败1张，待生单确认1张。", v.getShownForms().get(v.getShownForms().size() - 2).getCustomParam("title"));
        }
        DynamicObject entry = reload(b, unmatched).getDynamicObjectCollection("recedbillentry").get(0);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(entry.get("e_recedbillid"), b.bill).getString("billstatus"));
        // The auto-matched detail is sent to confirmation and is not generated, so it stays "0".
        assertEquals("0", reload(b, matched).getString("receredtype"));
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void handmergeUnderLocks(Bench b) {
        DynamicObject d1 = detail(b, "oppbanknumber", "X");
        DynamicObject d2 = detail(b, "oppbanknumber", "X");
        // Two details share opposite bank X and one has Y; all three go into one merge.
        DynamicObject d3 = detail(b, "oppbanknumber", "Y");
        ListView v = FormRuntime.openList(b.entity + "_list");
        run(v, "handmerge", d1, d2, d3);
        FormShowParameter info = shown(v);
        assertEquals(b.bizInfo() + "merge", info.getCustomParam("call"));
        List<String> lock = Collections.singletonList(d1.getPkValue().toString());
        // Another operation locks d1 before the dialog returns, so the merge must fail with the
        // locked error.
        MutexServiceHelper.batchRequest(lock, b.entity, "other");
        v.returnFromChild(info, new HashMap<>(map("handleBill", "bill")));
        assertNotice(v, "error", "单据已被其他操作锁定。");
        MutexServiceHelper.batchRelease(lock, b.entity, "other");
        // Afterwards d2's lock can be taken, so the failed merge did not keep the locks it
        // acquired. Taking and then releasing it leaves d2 free for the retry.
        assertTrue(MutexServiceHelper.batchRequest(Collections.singletonList(d2.getPkValue().toString()), b.entity, "x")
                .values().iterator().next());
        MutexServiceHelper.batchRelease(Collections.singletonList(d2.getPkValue().toString()), b.entity, "x");

        // The same return after all locks are released must succeed.
        v.returnFromChild(info, new HashMap<>(map("handleBill", "bill")));
        assertNotice(v, "success", "手工合并生单成功。");
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void manualmatchLinksBillsToDetails(Bench b) {
        DynamicObject d = detail(b);
        // A detail of another organisation makes a mixed selection, which must cancel the
        // operation.
        DynamicObject elsewhere = detail(b, "company", store("bos_org", "name", "other"));
        ListView v = FormRuntime.openList(b.entity + "_list");
        run(v, "manualmatch", d, elsewhere);
        assertTrue(v.getOperations().get(v.getOperations().size() - 1).cancelled);
        assertNotice(v, "tip", "不属于同一资金组织");
        run(v, "manualmatch", d);
        assertNotice(v, "tip", "没有与所选交易明细组织、账户、币别相同的待匹配业务单据。");

        // A 7 bill is offered for the 100 detail, so the candidate list depends on organisation,
        // account and currency, not on amount.
        DynamicObject bill = bizBill(b, "7");
        run(v, "manualmatch", d);
        assertTrue(v.getConfirms().get(0).message.contains(bill.getString("billno")));
        // Answering Yes confirms the match. The detail moves to "3" with an entry linking the
        // bill.
        v.answerConfirm(MessageBoxResult.Yes);
        DynamicObject linked = reload(b, d);
        assertEquals("3", linked.getString("receredtype"));
        assertEquals(bill.getPkValue(), linked.getDynamicObjectCollection("recedbillentry").get(0).get("e_recedbillid"));
        assertNotice(v, "success", "手工匹配成功。");
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void otherKeys(Bench b) {
        DynamicObject d = detail(b);
        ListView v = FormRuntime.openList(b.entity + "_list");
        // Invoked with nothing selected, so the export key must ask for a selection.
        v.invokeOperation("exportlistbyselectfields");
        assertNotice(v, "tip", "请选择要执行的数据。");
        run(v, "handwriteoff", d);
        assertEquals("cas_manualwriteoff", shown(v).getFormId());
        assertEquals(Collections.singletonList(d.getPkValue()), shown(v).getCustomParam("detailIds"));
        // handwriteoff left d selected; after cancelwriteoff the selection is expected to be
        // empty.
        v.invokeOperation("cancelwriteoff");
        assertTrue(v.getBillList().getSelectedRows().isEmpty());
        assertNotice(v, "success", "取消核销成功。");
        v.invokeOperation("cancelmatch");
        assertNotice(v, "success", "取消匹配成功。");
        v.invokeOperation("cancelgen");
        assertNotice(v, "success", "取消生单成功。");
        int refreshes = v.getRefreshCount();
        // Five keys, each expected to refresh the list once, giving the +5 check.
        for (String key : new String[]{"recered", "marknoconfirm", "cancelmark", "confirmwriteoff", "cancelconfirmwriteoff"}) {
            v.invokeOperation(key);
        }
        assertEquals(refreshes + 5, v.getRefreshCount());
        // Each setting key pairs with the rule list it must open.
        String[][] settings = {{"rulesetting", "cas_recpayrule"}, {"matchrulesetting", "cas_smartmatch"}, {"writeoffsetting", "cas_writeoff_rule"}};
        for (String[] setting : settings) {
            v.invokeOperation(setting[0]);
            assertEquals(setting[1], ((ListShowParameter) shown(v)).getBillFormId());
        }
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void receiptOpensReceipts(Bench b, @TempDir Path root) throws Exception {
        // The file root points at a per-test temporary directory, so the receipt URL is built
        // under it.
        System.setProperty("kd.file.root", root.toString());
        ElecReceiptTest.pdf(root.resolve("r.pdf"), 1);
        Object withFile = store("bei_elecreceipt", "billno", "R1", "fileflag", true, "uploadfilename", "r.pdf").getPkValue();
        Object noFile = store("bei_elecreceipt", "billno", "R2", "fileflag", false).getPkValue();
        // The server's receipt operation answers with the ids of the selected details' receipts.
        OperationServiceHelper.SERVICES.put(b.entity + ".receipt", r -> r.setMessage(withFile + ";" + noFile));
        DynamicObject d = detail(b);
        ListView v = FormRuntime.openList(b.entity + "_list");
        try {
            run(v, "receipt", d);
        } finally {
            OperationServiceHelper.SERVICES.remove(b.entity + ".receipt");
        }
        // The receipt with a file produces a client action with its file URL. The one without a
        // file produces the tip naming R2.
        assertEquals(map("url", root.resolve("r.pdf").toUri().toString()), v.getClientActions().get(v.getClientActions().size() - 1).getValue());
        assertNotice(v, "tip", "单据编号R2 无银行回单文件可查看。");
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void returnsRefreshAndNotify(Bench b) {
        ListView v = FormRuntime.openList(b.entity + "_list");
        AbstractListPlugin plugin = v.getPlugin(b.plugin);
        int refreshes = v.getRefreshCount();
        // Each showForm opens cas_enterconfirm with a different callback id, so each return below
        // takes a different branch.
        showForm(plugin, "cas_enterconfirm");
        // The transfer branch: bizValue picks 上划单 on collection and 下拨单 on payment. The result map
        // gives 2 total, 1 success and error E1, which the message must end with.
        v.returnFromChild(shown(v), new HashMap<>(map("successPkIds", Collections.singletonList(1L), "bizValue",
                b == Bench.REC ? "transup" : "transdown", "operateResultMap",
                map("allErrorInfoList", Collections.singletonList("E1"), "totalCount", 2, "successCount", 1))));
        assertNotice(v, "success", b == Bench.REC ? "上划单" : "下拨单");
        String message = v.getMessages().get(0).text;
        assertTrue(message.contains("共2张单据") && message.contains("1张。") && message.endsWith("E1"), message);
        showForm(plugin, "confirm");
        v.returnFromChild(shown(v), new HashMap<>(map("successPkIds", Collections.singletonList(1L))));
        assertNotice(v, "success", "已确认剩余记录已生单");
        showForm(plugin, b == Bench.REC ? "reccallback" : "paycallback");
        v.returnFromChild(shown(v), new HashMap<>(map("flag", true)));
        assertNotice(v, "success", "手工关联生单成功。");
        // Each of the three returns refreshes the list once.
        assertEquals(refreshes + 3, v.getRefreshCount());
    }

    private static void showForm(AbstractListPlugin plugin, String callBack) {
        // Dispatches on the concrete plugin class to call its showForm with the confirm form and
        // the callback id.
        if (plugin instanceof RecWorkbenchList) {
            ((RecWorkbenchList) plugin).showForm("cas_enterconfirm", callBack);
        } else {
            ((PassivePayWorkbenchList) plugin).showForm("cas_enterconfirm", callBack);
        }
    }

    @ParameterizedTest
    @EnumSource(Bench.class)
    void isCleanAndTraceFilter(Bench b) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(b.entity + "_list");
        // isClean is expected to blank the default filters: company name becomes an empty string
        // and the business date becomes null.
        parameter.setCustomParam("isClean", "true");
        // traceFilter maps a filter field to a value. Here the account's pk string becomes that
        // column's default, leaving only the detail on this account.
        parameter.setCustomParam("traceFilter", map("accountbank.bankaccountnumber", account.getPkValue().toString()));
        DynamicObject traced = detail(b);
        // A detail on another account must be filtered out, so the list shows exactly one row.
        detail(b, "accountbank", store("bd_accountbanks", "name", "other"));
        ListView v = (ListView) FormRuntime.open(parameter, null);
        Map<String, FilterColumn> columns = new HashMap<>();
        v.getFilterColumns().forEach(c -> columns.put(c.getFieldName(), c));
        assertEquals("", columns.get("company.name").getDefaultValue());
        assertNull(columns.get("bizdate").getDefaultValue());
        assertEquals(account.getPkValue().toString(), columns.get("accountbank.bankaccountnumber").getDefaultValue());
        assertEquals(1, v.getRows().size());
        index(v, traced);
        ListView plain = FormRuntime.openList(b.entity + "_list");
        // A list opened without these parameters has no default on its first filter column.
        assertNull(plain.getFilterColumns().get(0).getDefaultValue());
    }
}
