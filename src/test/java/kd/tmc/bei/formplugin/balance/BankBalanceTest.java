/*
 * Drives the bank balance list and its batch entry forms through FormRuntime views, checking
 * filters, child forms, notifications, confirms and stored rows. Helpers build an organisation
 * with a two-currency account, store balance rows, open the list as a given user, and walk the
 * batch path up to the entry form. Each test builds accounts with its own number, so stored() and
 * the filters see only that test's rows. Amounts are compared with compareTo, so BigDecimal scale
 * differences do not fail the assertions.
 */
package kd.tmc.bei.formplugin.balance;

import static kd.tmc.bei.formplugin.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** BankBalanceList on the bei_bankbalance list, BalanceBatchAddBase on bei_balancebatchadd_base, BalanceBatchAddDetail on bei_balancebatchadd_detail. */
class BankBalanceTest {

    /**
     * Parses text in the same yyyy-MM-dd pattern that the batch base form uses when it passes
     * dates on.
     */
    private static Date day(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /** An organisation with one account in two currencies (CNY, USD). */
    private static DynamicObject account(String number) {
        DynamicObject org = store("bos_org", "number", number, "name", "org " + number);
        DynamicObject bank = store("bd_finorginfo", "name", "bank " + number);
        DynamicObject account = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        account.set("number", number);
        account.set("name", "acct " + number);
        // The account number text is 62 followed by the given number, so B1 gives 62B1.
        account.set("bankaccountnumber", "62" + number);
        account.set("company", org);
        account.set("bank", bank);
        // The rows are added CNY first, so index 0 is CNY and index 1 is USD, both in balance()
        // and in the batch form rows.
        for (String currency : new String[]{"CNY", "USD"}) {
            account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", store("bd_currency", "number", currency, "name", currency));
        }
        // The account is saved after its currency rows are added, so they are stored with it.
        SaveServiceHelper.save(new DynamicObject[]{account});
        return account;
    }

    /**
     * currency is an index into the account's currency rows, 0 for CNY and 1 for USD, and
     * valibalance is set equal to amount.
     */
    private static DynamicObject balance(DynamicObject account, int currency, String day, int amount) {
        return store("bei_bankbalance", "company", account.get("company"), "accountbank", account, "bank", account.get("bank"),
                "currency", account.getDynamicObjectCollection("currency").get(currency).get("fbasedataid"),
                "bizdate", day(day), "amount", new BigDecimal(amount), "valibalance", new BigDecimal(amount));
    }

    private static ListView openList(long user) {
        // The user id is set on the request context before the list opens, so code run by the list
        // sees that user.
        RequestContext.get().setCurrUserId(user);
        return FormRuntime.openList("bei_bankbalance");
    }

    private static int rowOf(ListView list, Object pk) {
        // Returns -1 when the key is not among the list rows.
        List<Object> pks = list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        return pks.indexOf(pk);
    }

    /** The user runs batchaddbyhand on the list, fills the form it opens and clicks OK: the entry form that opens. */
    private static FormView openBatch(ListView list, DynamicObject account, String start, String end) {
        list.invokeOperation("batchaddbyhand");
        // Takes the newest child view, because earlier operations on the same list leave older
        // children in the list.
        FormView base = list.getChildViews().get(list.getChildViews().size() - 1);
        base.getModel().setValue("startdate", day(start));
        base.getModel().setValue("enddate", day(end));
        base.f7Select("accountbank", account.getPkValue());
        base.click("btnok");
        // The entry form is the base form's first child, opened by the OK click.
        return base.getChildViews().get(0);
    }

    private static List<DynamicObject> stored(DynamicObject account) {
        // Reads one account's stored rows sorted by date and then by currency id, so tests can
        // index them by position.
        return QueryServiceHelper.query("bei_bankbalance", "currency,bizdate,amount,valibalance",
                new QFilter[]{new QFilter("accountbank", "=", account.getPkValue())}).stream()
                .sorted(Comparator.comparing((DynamicObject r) -> r.getDate("bizdate")).thenComparing(r -> r.getLong("currency")))
                .collect(Collectors.toList());
    }

    private static CommonFilterColumn column(ListView list, String field) {
        // Matches on the field name and returns null when there is no such column, so a caller
        // would then fail with NullPointerException.
        for (FilterColumn column : list.getFilterColumns()) {
            if (column.getFieldName().equals(field)) {
                return (CommonFilterColumn) column;
            }
        }
        return null;
    }

    @Test
    void accountManagerNarrowsFilters() {
        DynamicObject account = account("B1");
        DynamicObject row = balance(account, 0, "2024-02-05", 1);
        // A second organisation and account hold a row that the account manager filters must
        // exclude.
        balance(account("B1X"), 0, "2024-02-05", 1);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bei_bankbalance");
        // These custom parameters act like an opening from the account manager with one
        // organisation and one account.
        parameter.setCustomParam("fromAccountManager", true);
        parameter.setCustomParam("orgIds", Arrays.asList(account.getDynamicObject("company").getPkValue()));
        parameter.setCustomParam("accountIds", Arrays.asList(account.getPkValue()));
        ListView list = (ListView) FormRuntime.open(parameter);
        // Filter values come back as the ids in string form.
        assertEquals(Arrays.asList(account.getDynamicObject("company").getPkValue().toString()),
                list.getControlFilters().getFilter("company.id"));
        assertEquals(Arrays.asList(account.getPkValue().toString()), column(list, "accountbank.bankaccountnumber").getDefaultValues());
        // No date default is set when the list is opened this way.
        assertTrue(column(list, "bizdate").getDefaultValues().isEmpty());
        assertEquals(Arrays.asList(row.getPkValue()), list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void transdetailOpensLinkList() {
        DynamicObject account = account("B2");
        DynamicObject row = balance(account, 1, "2024-02-05", 10);
        DynamicObject detail = store("bei_transdetail", "company", account.get("company"), "accountbank", account, "bizdate", day("2024-02-05"));
        // A detail on the next day must not appear, because the link list's date range covers only
        // the balance's own date.
        store("bei_transdetail", "company", account.get("company"), "accountbank", account, "bizdate", day("2024-02-06"));
        // Gives user 52 the organisation permission on transaction details that the operation
        // checks.
        store("perm_userorg", "userid", 52L, "org", account.get("company"), "entitynum", "bei_transdetail", "permitem", "47150e89000000ac");
        ListView list = openList(52L);
        // The operation acts on the focused row, so that row's company, account and date drive the
        // link list.
        list.focusRow(rowOf(list, row.getPkValue()));
        list.invokeOperation("transdetail");
        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("bei_transdetail_linkquery", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        ListView links = (ListView) list.getChildViews().get(0);
        assertEquals(Arrays.asList("company.name", "accountbank.bankaccountnumber", "bizdate"),
                links.getFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        assertEquals(Arrays.asList(account.getDynamicObject("company").getPkValue().toString()), column(links, "company.name").getDefaultValues());
        CommonFilterColumn accounts = column(links, "accountbank.bankaccountnumber");
        assertEquals(Arrays.asList(account.getPkValue().toString()), accounts.getDefaultValues());
        // The combo caption shows the account name, not the account number.
        assertEquals("acct B2", accounts.getComboItems().get(0).getCaption().getLocaleValue());
        assertTrue(column(links, "bizdate").isCustom());
        // The custom date column's start and end both equal the row's date.
        assertEquals(Arrays.asList("2024-02-05", "2024-02-05"), column(links, "bizdate").getDefaultValues());
        assertEquals(Arrays.asList(detail.getPkValue()), links.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void permissionRefused() {
        DynamicObject row = balance(account("B2R"), 0, "2024-02-05", 10);
        // User 53 has no perm_userorg row, so the operation shows a tip and opens no form.
        ListView list = openList(53L);
        list.focusRow(rowOf(list, row.getPkValue()));
        list.invokeOperation("transdetail");
        assertEquals("tip: 当前组织没有交易明细的查询权限。", list.getNotifications().get(0).toString());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void handEntryFormReplies() {
        ListView list = openList(1L);
        list.invokeOperation("addbyhand");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("bei_balanceadd_hand", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        FormView child = list.getChildViews().get(0);
        // Returning data and then closing triggers the list's close callback.
        child.returnDataToParent(Map.of("isSuccess", true));
        child.close();
        assertEquals("success: 余额保存成功。", list.getNotifications().get(0).toString());
        assertEquals(1, list.getRefreshCount());
        list.invokeOperation("addbyhand");
        // The second child is read at index 1, because the first child is still listed after it
        // closed.
        list.getChildViews().get(1).returnDataToParent(Map.of("isSuccess", false));
        list.getChildViews().get(1).close();
        assertEquals("error: 余额保存失败。", list.getNotifications().get(1).toString());
        // The refresh count stays at 1 after the failed save, so only a successful save refreshes
        // the list.
        assertEquals(1, list.getRefreshCount());
    }

    @Test
    void batchEntryNeedsEveryField() {
        ListView list = openList(1L);
        list.invokeOperation("batchaddbyhand");
        assertEquals("bei_balancebatchadd_base", list.getShownForms().get(0).getFormId());
        assertEquals(ShowType.Modal, list.getShownForms().get(0).getOpenStyle().getShowType());
        FormView base = list.getChildViews().get(0);
        // Only the start date and the account are set, so the missing end date alone triggers the
        // tip.
        base.getModel().setValue("startdate", day("2024-03-01"));
        base.f7Select("accountbank", account("B3").getPkValue());
        base.click("btnok");
        assertEquals("tip: 请填写开始日期、结束日期和银行账号。", base.getNotifications().get(0).toString());
        assertTrue(base.getShownForms().isEmpty());
    }

    @Test
    void synBalanceStartsTask() {
        DynamicObject account = account("B4");
        DynamicObject other = account("B4X");
        ListView list = openList(1L);
        // With one organisation in the filter, only that organisation's account is passed to the
        // sync form.
        list.getControlFilters().setFilter("company.id", Arrays.asList(account.getDynamicObject("company").getPkValue()));
        list.itemClick("barsynbalance");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("bei_synbalance", shown.getFormId());
        assertEquals(Arrays.asList(account.getPkValue()), shown.getCustomParam("accountbank"));
        assertEquals(false, shown.getCustomParam("updateFlag"));
        Map<String, Object> reply = new HashMap<>();
        reply.put("close", "close");
        // The reply acts like the sync form closing with the chosen accounts and a date range.
        reply.put("accId", Arrays.asList(account.getPkValue()));
        reply.put("startdate", day("2024-04-01"));
        reply.put("enddate", day("2024-04-03"));
        list.getChildViews().get(0).returnDataToParent(reply);
        list.getChildViews().get(0).close();
        assertEquals("success: 已开始下载每日余额，请稍候。", list.getNotifications().get(0).toString());
        // The task is found by the account key appearing inside its JSON param text.
        DynamicObject task = QueryServiceHelper.queryOne("sch_task", "name,type,param",
                new QFilter[]{new QFilter("param", "like", "%" + account.getPkValue() + "%")});
        assertEquals("balance", task.getString("type"));
        assertTrue(task.getString("name").startsWith("余额查询"));
        JSONObject param = JSON.parseObject(task.getString("param"));
        assertEquals(Arrays.asList(account.getPkValue()), param.getJSONArray("accountid").toJavaList(Long.class));
        // Dates in param are written as yyyy-MM-dd strings.
        assertEquals("2024-04-01", param.getString("startdate"));
        assertEquals("2024-04-03", param.getString("enddate"));
        list.getControlFilters().setFilter("company.id",
                Arrays.asList(account.getDynamicObject("company").getPkValue(), other.getDynamicObject("company").getPkValue()));
        list.itemClick("barsynbalance");
        // After the filter widens to two organisations, updateFlag becomes true and both accounts
        // are passed on.
        assertEquals(true, list.getShownForms().get(1).getCustomParam("updateFlag"));
        assertEquals(Arrays.asList(account.getPkValue(), other.getPkValue()), list.getShownForms().get(1).getCustomParam("accountbank"));
    }

    @Test
    void batchFormBuildsRows() {
        DynamicObject account = account("B5");
        // An existing USD balance on the second day marks that row as an overwrite and loads its
        // amount.
        balance(account, 1, "2024-03-02", 7);
        FormView form = openBatch(openList(1L), account, "2024-03-01", "2024-03-02");
        List<DynamicObject> rows = form.getModel().getEntryEntity("entryentity");
        // Two days times two currencies gives four rows, ordered by date and then by currency.
        assertEquals(4, rows.size());
        assertEquals(Arrays.asList(day("2024-03-01"), day("2024-03-01"), day("2024-03-02"), day("2024-03-02")),
                rows.stream().map(r -> r.getDate("bizdate")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("CNY", "USD", "CNY", "USD"),
                rows.stream().map(r -> r.getDynamicObject("currency").getString("name")).collect(Collectors.toList()));
        // Row 3 is the second day's USD row, which holds the stored balance.
        assertEquals(1, rows.get(3).getInt("isoverride"));
        assertEquals(0, new BigDecimal(7).compareTo(rows.get(3).getBigDecimal("amount")));
        assertEquals(0, rows.get(2).getInt("isoverride"));
        // bank on the row holds the bank's name as text.
        assertEquals("bank B5", rows.get(0).getString("bank"));
        // Building the rows must not mark the form as changed.
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void amountSetsAvailableBalance() {
        FormView form = openBatch(openList(1L), account("B6"), "2024-03-01", "2024-03-01");
        // Setting amount on row 1 copies it into that row's valibalance only, and row 0 stays at
        // zero.
        form.getModel().setValue("amount", new BigDecimal(12), 1);
        assertEquals(0, new BigDecimal(12).compareTo((BigDecimal) form.getModel().getValue("valibalance", 1)));
        assertEquals(0, ((BigDecimal) form.getModel().getValue("valibalance", 0)).signum());
        // The entry grid is marked for update after the change.
        assertTrue(form.getUpdatedViews().contains("entryentity"));
    }

    private static void fillAmounts(FormView form) {
        for (int i = 0; i < form.getModel().getEntryEntity("entryentity").size(); i++) {
            // Row i gets the amount 100 + i, so two rows get 100 and 101 and four rows get 100 to
            // 103.
            form.getModel().setValue("amount", new BigDecimal(100 + i), i);
        }
    }

    @Test
    void saveStoresBalances() {
        ListView list = openList(1L);
        // An end date before the start date gives no rows, so the save is cancelled with a tip.
        FormView empty = openBatch(list, account("B7E"), "2024-03-02", "2024-03-01");
        empty.invokeOperation("save");
        assertTrue(empty.getOperations().get(0).cancelled);
        assertEquals("tip: 余额明细信息为空，请确认后保存。", empty.getNotifications().get(0).toString());

        DynamicObject account = account("B7");
        FormView form = openBatch(list, account, "2024-03-01", "2024-03-01");
        fillAmounts(form);
        form.invokeOperation("save");
        // A successful save closes the form and returns isSuccess true, which the list turns into
        // a success message and a single refresh.
        assertTrue(form.isClosed());
        assertEquals(Map.of("isSuccess", true), form.getReturnData());
        assertEquals("success: 余额保存成功。", list.getNotifications().get(0).toString());
        assertEquals(1, list.getRefreshCount());
        List<DynamicObject> stored = stored(account);
        assertEquals(2, stored.size());
        // Index 1 is the USD row; fillAmounts gave it 101, and valibalance follows amount.
        assertEquals(0, new BigDecimal(101).compareTo(stored.get(1).getBigDecimal("valibalance")));

        // Reopening over both days finds the two rows just stored, so the save first asks whether
        // to overwrite, listing each existing date and currency.
        FormView again = openBatch(list, account, "2024-03-01", "2024-03-02");
        fillAmounts(again);
        again.invokeOperation("save");
        String confirm = again.getConfirms().get(0).message;
        assertTrue(confirm.startsWith("账号B7已存在2024-03-01的CNY余额。 \n账号B7已存在2024-03-01的USD余额。"), confirm);
        assertTrue(confirm.endsWith("请确认是否覆盖更新？"));
        again.answerConfirm(MessageBoxResult.Yes);
        assertTrue(again.isClosed());
        // After Yes, the two old rows are replaced and two new rows are added, giving four rows
        // with amounts 100 to 103.
        assertEquals(Arrays.asList(100, 101, 102, 103),
                stored(account).stream().map(r -> r.getBigDecimal("amount").intValue()).collect(Collectors.toList()));
    }

    @Test
    void overwriteAnsweredNo() {
        DynamicObject account = account("B7N");
        balance(account, 0, "2024-03-01", 5);
        FormView form = openBatch(openList(1L), account, "2024-03-01", "2024-03-01");
        fillAmounts(form);
        form.invokeOperation("save");
        // Answering No keeps the form open and saves nothing, so only the stored amount 5 remains
        // and no USD row is added.
        form.answerConfirm(MessageBoxResult.No);
        assertFalse(form.isClosed());
        assertEquals(Arrays.asList(5), stored(account).stream().map(r -> r.getBigDecimal("amount").intValue()).collect(Collectors.toList()));
    }

    @Test
    void saveFailsValidation() {
        FormView form = openBatch(openList(1L), account("B8"), "2024-03-01", "2024-03-01");
        // Only row 0 gets an amount, yet the message counts both rows as failed and flags the
        // second row for its missing balance.
        form.getModel().setValue("amount", new BigDecimal(3), 0);
        form.invokeOperation("save");
        assertFalse(form.isClosed());
        assertEquals("message: 共2行分录，保存成功0行，失败2行。\n第2行：请填写“余额”。", form.getMessages().get(0).toString());
    }

    @Test
    void cancelCloses() {
        FormView form = openBatch(openList(1L), account("B9"), "2024-03-01", "2024-03-01");
        // Cancel returns cancel true to the parent and closes the form.
        form.invokeOperation("cancel");
        assertEquals(Map.of("cancel", true), form.getReturnData());
        assertTrue(form.isClosed());
    }
}
