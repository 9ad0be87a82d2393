/*
 * Exercises the bank transfer up-bill list and the pay-status change form it pushes to. A one-time
 * setup stores a currency with two decimals, an org, a bank account, one source transfer bill and
 * two up-bills that both point to it; the list helper restricts each list to those two ids. The
 * list tests check toolbar and filter defaults, read-only opening, the hyperlink to the source
 * bill, refreshes after operations and the push into a change form. The form tests build a bill in
 * memory, pass it serialized as a custom parameter, and check masking, pay-date rules and the
 * disclaimer that gates submit and audit.
 */
package kd.tmc.bei.formplugin.banktrans;

import static kd.tmc.bei.formplugin.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** BankTransBillList; the pay-status change form and its disclaimer. */
class BankTransTest {

    /**
     * Set once in setUp and shared by every test; status form rows reuse this currency, so amounts
     * format with its sign and two decimals.
     */
    private static DynamicObject currency;
    private static DynamicObject fcaBill;
    /**
     * Primary keys of the two up-bills, used as the list filter and to check source ids on the
     * pushed form.
     */
    private static Object[] upBillIds;

    @BeforeAll
    static void setUp() {
        currency = store("bd_currency", "number", "CNY", "sign", "¥", "amtprecision", 2);
        DynamicObject company = store("bos_org", "name", "Org A");
        DynamicObject account = store("bd_accountbanks", "bankaccountnumber", "6222021234567890");
        fcaBill = store("fca_transupbill", "billno", "FCA-1");
        upBillIds = new Object[2];
        for (int i = 0; i < 2; i++) {
            // Both up-bills name FCA-1 and its id as their source and have pay state TF. Each
            // carries 10.005, which the pushed form shows as ¥10.01 at two decimals.
            upBillIds[i] = store("bei_banktransupbill", "billno", "UP-" + i, "transbillno", "FCA-1",
                    "sourcebillid", fcaBill.getPkValue(), "company", company, "accountbank", account, "currency", currency,
                    "amount", new BigDecimal("10.005"), "paystate", "TF", "modifytime", new Date()).getPkValue();
        }
    }

    /**
     * Null arguments leave both custom parameters empty, which the tests treat as the plain list.
     */
    private static ListView openList(String source, String isShowToolbar) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bei_banktransupbill");
        parameter.setCustomParam("source", source);
        parameter.setCustomParam("isshowtoolbarap", isShowToolbar);
        // The id filter keeps records stored by other tests out, so the list holds exactly these
        // two rows.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", upBillIds));
        return (ListView) FormRuntime.open(parameter);
    }

    /** A new pay-status change form built from a passed bill with rows (account, amount, encrypted). */
    private static FormView openStatusForm(Object... rows) {
        // The bill is never saved; the form receives it only as a serialized string.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_paybillupdatestatus"));
        bill.set("sourcetype", "bei_bankpay");
        // A row count not divisible by three throws ArrayIndexOutOfBoundsException on the amount
        // or flag lookup.
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = bill.getDynamicObjectCollection("entrys").addNew();
            row.set("e_currency", currency);
            row.set("payacct", rows[i]);
            row.set("payamt", rows[i + 1]);
            row.set("e_isencryption", rows[i + 2]);
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bei_paybillupdatestatus");
        parameter.setStatus(OperationStatus.ADDNEW);
        // Serialized with a binder for the same entity, entry rows included, and passed as
        // targetBillStr for the new form to build from.
        parameter.setCustomParam("targetBillStr", new DcJsonSerializer(new DynamicObjectSerializationBinder(
                EntityMetadataCache.getDataEntityType("bei_paybillupdatestatus"))).serializeToString(bill, null));
        parameter.setCustomParam("targetBillEntryStr", "bei_paybillupdatestatus");
        return FormRuntime.open(parameter);
    }

    /**
     * Casts the control to Label, so a key naming any other control type throws
     * ClassCastException.
     */
    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void hidesToolbarAndCreateTimeDefault() {
        ListView plain = openList(null, null);
        // Without parameters the toolbar visibility is left unset, and the first filter column
        // keeps its lastmonth default.
        assertNull(plain.getVisible("toolbarap"));
        assertEquals("lastmonth", plain.getFilterColumns().get(0).getDefaultValue());
        // Opened from the source bill with the toolbar off, the list hides filters and toolbar and
        // drops the create-time default, still listing both up-bills.
        ListView view = openList("fca_transupbill", "no");
        assertEquals(Boolean.FALSE, view.getVisible("filtercontainerap"));
        assertEquals(Boolean.FALSE, view.getVisible("toolbarap"));
        assertNull(view.getFilterColumns().get(0).getDefaultValue());
        assertTrue(view.getControlFilters().getFilter("createtime").isEmpty());
        assertEquals(2, view.getRows().size());
    }

    @Test
    void billsOpenReadOnlyAndTransBillNoLinksSource() {
        ListView list = openList(null, null);
        for (IListColumn column : list.getListColumns()) {
            // Only the transbillno column is a hyperlink.
            assertEquals("transbillno".equals(column.getListFieldKey()), ((ListColumn) column).isHyperlink());
        }
        // showBill opens the up-bill as the first child form, in view status.
        list.showBill(0);
        assertEquals(OperationStatus.VIEW, list.getChildViews().get(0).getFormShowParameter().getStatus());

        // The link on row 1 becomes the second shown form, after the bill opened by showBill. It
        // opens the source FCA-1 read-only in a new main tab.
        list.hyperLinkClick("transbillno", 1);
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(1);
        assertEquals("fca_transupbill", shown.getFormId());
        assertEquals(fcaBill.getPkValue(), shown.getPkId());
        assertEquals(BillOperationStatus.VIEW, shown.getBillStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        FormView source = list.getChildViews().get(1);
        assertEquals(OperationStatus.VIEW, source.getFormShowParameter().getStatus());
        assertEquals("FCA-1", source.getModel().getValue("billno"));
    }

    @Test
    void listOperationsRefreshAndShowSuccess() {
        ListView list = openList(null, null);
        list.selectRows(0);
        // Each of the three operations refreshes the list once, so the count is 3, and their
        // success notices arrive in call order.
        for (String key : Arrays.asList("bitback", "syncstatus", "commitbe")) {
            list.invokeOperation(key);
        }
        assertEquals(3, list.getRefreshCount());
        assertEquals("[success: 退回成功。, success: 同步银企状态成功。, success: 提交银企成功。]", list.getNotifications().toString());
    }

    @Test
    void updateStatPushOpensStatusChangeForm() {
        ListView list = openList(null, null);
        // Two selected rows become two entry rows of one change form; entry 0 maps to UP-0 and
        // entry 1 to the second id.
        list.selectRows(0, 1);
        list.invokeOperation("updatestatpush");
        assertEquals(ShowType.MainNewTabPage, list.getShownForms().get(0).getOpenStyle().getShowType());
        FormView form = list.getChildViews().get(0);
        assertEquals("bei_paybillupdatestatus", form.getFormId());
        assertEquals("bei_banktransupbill", form.getModel().getValue("sourcetype"));
        assertEquals("Org A", ((DynamicObject) form.getModel().getValue("company")).getString("name"));
        assertEquals(2, form.getModel().getEntryEntity("entrys").size());
        assertEquals("UP-0", form.getModel().getValue("e_sourcebillno", 0));
        assertEquals(upBillIds[1], form.getModel().getValue("e_sourcebillid", 1));
        assertEquals("fca_transupbill", form.getModel().getValue("e_supersrctype", 0));
        assertEquals("6222021234567890", form.getModel().getValue("enc_payacct", 0));
        // 10.005 at the currency's two decimals, with its sign prefixed, gives ¥10.01, and the
        // account on this path is shown in full.
        assertEquals("¥10.01", form.getModel().getValue("enc_payamt", 1));
        assertEquals("TF", form.getModel().getValue("paystatus", 0));
    }

    @Test
    void newFormFromPassedBill() {
        // Three rows: encrypted with a 16-digit account, encrypted with an 8-digit account, and
        // unencrypted.
        FormView form = openStatusForm("6222021234567890", new BigDecimal("12.345"), true, "12345678", new BigDecimal("3"), true,
                "6222021234567890", new BigDecimal("1.2"), false);
        assertEquals(3, form.getModel().getEntryEntity("entrys").size());
        // The encrypted 16-digit account keeps its first four and last four digits, giving
        // 6222****7890, and its amount is masked.
        assertEquals("6222****7890", form.getModel().getValue("enc_payacct", 0));
        assertEquals("**.**", form.getModel().getValue("enc_payamt", 0));
        // The stored amount is rounded to the currency's two decimals: 12.345 becomes 12.35.
        assertEquals(new BigDecimal("12.35"), form.getModel().getValue("payamt", 0));
        // The 8-digit encrypted account is expected unmasked, while the unencrypted row shows the
        // full account and ¥1.20.
        assertEquals("12345678", form.getModel().getValue("enc_payacct", 1));
        assertEquals("6222021234567890", form.getModel().getValue("enc_payacct", 2));
        assertEquals("¥1.20", form.getModel().getValue("enc_payamt", 2));
        // With no new status chosen the pay date is locked, and the entry grid's row-data setting
        // is disabled.
        assertEquals(Boolean.FALSE, form.getEnable("paydate", 0));
        assertTrue(label(form, "warntips").startsWith("高风险提示-变更状态前需完成如下确认：\r1. "));
        assertEquals("付款状态只能变更一次，变更成功后不可撤销。", label(form, "shorttips"));
        assertTrue(((EntryGrid) form.getControl("entrys")).getSetRowDataConfig().isDisabled());
    }

    @Test
    void rowStatusDrivesPayDate() {
        FormView form = openStatusForm("62220001", BigDecimal.ONE, false);
        // Choosing TS fills and unlocks the pay date; an attempt to clear it then restores the
        // same value.
        form.getModel().setValue("statusnew", "TS", 0);
        Object payDate = form.getModel().getValue("paydate", 0);
        assertNotNull(payDate);
        assertEquals(Boolean.TRUE, form.getEnable("paydate", 0));
        form.getModel().setValue("paydate", null, 0);
        assertEquals(payDate, form.getModel().getValue("paydate", 0));
        // Switching to TF clears and locks the pay date, and a date set afterwards is discarded.
        form.getModel().setValue("statusnew", "TF", 0);
        assertNull(form.getModel().getValue("paydate", 0));
        assertEquals(Boolean.FALSE, form.getEnable("paydate", 0));
        form.getModel().setValue("paydate", new Date(), 0);
        assertNull(form.getModel().getValue("paydate", 0));
    }

    @Test
    void submitNeedsSignedDisclaimer() {
        FormView form = openStatusForm("62220001", BigDecimal.ONE, false);
        // The first submit is cancelled and instead opens the disclaimer as a modal child with the
        // confirmation input shown.
        form.invokeOperation("submit");
        assertTrue(form.getOperations().get(0).cancelled);
        FormView disclaimer = form.getChildViews().get(0);
        assertEquals("bei_updatestat_disclaimer", disclaimer.getFormId());
        assertEquals(ShowType.Modal, disclaimer.getFormShowParameter().getOpenStyle().getShowType());
        assertTrue(label(disclaimer, "warntips").startsWith("高风险提示-变更状态前需完成如下确认："));
        assertEquals(Boolean.TRUE, disclaimer.getVisible("confirminfoflex"));

        // A confirmation text that does not match keeps the disclaimer open with a tip and records
        // no further operation.
        disclaimer.getModel().setValue("confirmcontent", "我已知晓");
        disclaimer.invokeOperation("sign");
        assertEquals("tip: 录入信息不正确，请重新录入。", disclaimer.getNotifications().get(0).toString());
        assertFalse(disclaimer.isClosed());
        assertEquals(1, form.getOperations().size());

        // The matching text closes the disclaimer and reruns submit successfully, followed by a
        // refresh. Bill status becomes B both on the form and in storage, and the single row is
        // kept.
        disclaimer.getModel().setValue("confirmcontent", "我已知晓风险");
        disclaimer.invokeOperation("sign");
        assertTrue(disclaimer.isClosed());
        assertTrue(form.getOperations().get(1).result.isSuccess());
        assertEquals("refresh", form.getOperations().get(2).key);
        assertEquals("B", form.getModel().getValue("billstatus"));
        Object pk = form.getModel().getDataEntity().getPkValue();
        assertEquals("B", BusinessDataServiceHelper.loadSingle(pk, "bei_paybillupdatestatus").getString("billstatus"));
        assertEquals(1, form.getModel().getEntryEntity("entrys").size());
    }

    @Test
    void auditShowsApproverDisclaimer() {
        FormView form = openStatusForm("62220001", BigDecimal.ONE, false);
        // Audit opens the approver disclaimer, which hides the confirmation input; acknowledging
        // it with know completes the audit and gives status C.
        form.invokeOperation("audit");
        FormView disclaimer = form.getChildViews().get(0);
        assertTrue(label(disclaimer, "warntips").startsWith("高风险提示：\r您正在审批付款状态变更申请"));
        assertEquals("您的审批将承担决策权责。", label(disclaimer, "shorttips"));
        assertEquals(Boolean.FALSE, disclaimer.getVisible("confirminfoflex"));
        disclaimer.invokeOperation("know");
        assertEquals("C", form.getModel().getValue("billstatus"));
    }

    @Test
    void closeAsksNothing() {
        FormView form = openStatusForm("62220001", BigDecimal.ONE, false);
        // Even after a row's status has changed, closing returns true without any confirmation
        // prompt.
        form.getModel().setValue("statusnew", "TS", 0);
        assertTrue(form.userClose());
        assertTrue(form.getConfirms().isEmpty());
        assertTrue(form.isClosed());
    }
}
