/*
 * Tests the collection workbench list: noticeclaim with its confirm and recipient-form steps,
 * cancelnotice, the claim-notice hyperlink, and smart matching on both the receipt and payment
 * lists. Each test gets fresh users, groups and a role, and stubs the cash application's autoclaim
 * through the static SERVICES map, which is cleared after each test. The stub picks which details
 * count as leftovers and caches recipients for the others under their ids. The noticeClaim helper
 * opens the company-filtered list, selects all rows and invokes the operation. chooseRecipients
 * plays the recipient form, and messages reads back who was notified.
 */
package kd.tmc.bei.formplugin.workbench;

import static kd.tmc.bei.formplugin.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;

/** ClaimRecWorkbenchList on the collection workbench list; its matching on both lists. */
class ClaimRecWorkbenchTest {

    /**
     * The cache is shared by all tests and keyed by the detail id's string form. Entries written
     * in one test are not removed, so each test relies on its own fresh ids.
     */
    private static final IAppCache CACHE = TmcAppCache.get("cas", "intelrec", "claim");

    private Object org;
    private Object user;
    private Object disabledUser;
    private Object orgUser;
    private Object group;
    private Object disabledGroup;
    private Object role;

    /**
     * u1 is enabled, u2 is disabled, and u3 is enabled and belongs to org. Group g1 holds u1, g2
     * holds only the disabled u2, and role r1 holds u1. These memberships decide the expected
     * receiver sets.
     */
    @BeforeEach
    void users() {
        org = store("bos_org", "name", "Claim org").getPkValue();
        DynamicObject u1 = store("bos_user", "name", "u1", "enable", "1");
        DynamicObject u2 = store("bos_user", "name", "u2", "enable", "0");
        user = u1.getPkValue();
        disabledUser = u2.getPkValue();
        orgUser = store("bos_user", "name", "u3", "enable", "1", "org", org).getPkValue();
        group = withUser(store("bos_usergroup", "name", "g1"), u1);
        disabledGroup = withUser(store("bos_usergroup", "name", "g2"), u2);
        role = withUser(store("perm_role", "name", "r1"), u1);
    }

    @AfterEach
    void noOperationServices() {
        OperationServiceHelper.SERVICES.clear();
    }

    /**
     * Adds the user as a row of the users collection, saves the record again, and returns its key.
     */
    private static Object withUser(DynamicObject o, DynamicObject u) {
        o.getDynamicObjectCollection("users").addNew().set("fbasedataid", u);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getPkValue();
    }

    /**
     * The extra arguments must come as name/value pairs appended after the defaults. The list form
     * name picks the entity: bei_intelrec_list stores bei_intelrec, and any other form stores
     * bei_intelpay.
     */
    private static Object detail(String form, Object company, String billno, Object... more) {
        List<Object> fields = new ArrayList<>(Arrays.asList("billno", billno, "company", company, "receredtype", "0",
                "creditamount", BigDecimal.TEN, "debitamount", BigDecimal.TEN));
        fields.addAll(Arrays.asList(more));
        return store("bei_intelrec_list".equals(form) ? "bei_intelrec" : "bei_intelpay", fields.toArray()).getPkValue();
    }

    private static String recipients(Object groups, Object orgs, Object roles, Object users) {
        Map<String, Object> map = new HashMap<>();
        map.put("usergroupids", groups);
        map.put("orgids", orgs);
        map.put("roleids", roles);
        map.put("userids", users);
        return SerializationUtils.toJsonString(map);
    }

    /** The cash application's autoclaim: the leftovers are not claimed, the rest get the recipients of their scheme. */
    private static void autoclaimLeaves(List<Object> leftovers, String schemeRecipients) {
        // Removing the leftovers from the success ids marks them as not claimed by rule. Every
        // remaining id gets schemeRecipients cached under it, which stands for the recipients of
        // its scheme.
        OperationServiceHelper.SERVICES.put("bei_transdetail_cas.autoclaim", r -> {
            r.getSuccessPkIds().removeAll(leftovers);
            r.getSuccessPkIds().forEach(id -> CACHE.put(id.toString(), schemeRecipients));
        });
    }

    /** The list of the companies' details, all selected, and noticeclaim. */
    private static ListView noticeClaim(String form, Object... companies) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(form);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("company.id", "in", Arrays.asList(companies)));
        ListView view = (ListView) FormRuntime.open(parameter);
        // Fills the array with 0 to n-1 so that every listed row is selected.
        int[] all = new int[view.getRows().size()];
        Arrays.setAll(all, i -> i);
        view.selectRows(all);
        view.invokeOperation("noticeclaim");
        return view;
    }

    /** The recipient form returns the recipients chosen. */
    private static void chooseRecipients(ListView view, String json) {
        // The recipient form is taken as the newest child view. Returning the map and then closing
        // the child is what hands the choice back to the list.
        FormView child = view.getChildViews().get(view.getChildViews().size() - 1);
        assertEquals("cas_noticeclaim", child.getFormId());
        child.returnDataToParent(SerializationUtils.fromJsonString(json, Map.class));
        child.close();
    }

    /** Receivers of the messages about a detail, one sorted set per message. */
    private static List<TreeSet<String>> messages(Object detailId) {
        // Receivers are split on commas into a sorted set, so a comparison ignores their order.
        // The list holds one set per message.
        return QueryServiceHelper.query("msg_message", "receivers", new QFilter[] {new QFilter("bizdataid", "=", detailId)})
                .stream().map(m -> new TreeSet<>(Arrays.asList(m.getString("receivers").split(","))))
                .collect(Collectors.toList());
    }

    private static TreeSet<String> set(Object... ids) {
        return Arrays.stream(ids).map(Object::toString).collect(Collectors.toCollection(TreeSet::new));
    }

    private static String last(FormView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1).toString();
    }

    @Test
    void noticeClaimAsksRecipientsForLeftovers() {
        String form = "bei_intelrec_list";
        // the detail claimed by rule, listed first, is of another company than the leftovers
        Object other = store("bos_org", "name", "Rule org").getPkValue();
        // The rule-claimed detail belongs to another company, so only the leftovers decide the
        // orgId passed on below.
        Object byRule = detail(form, other, "R1");
        Object left1 = detail(form, org, "L1");
        Object left2 = detail(form, org, "L2");
        autoclaimLeaves(Arrays.asList(left1, left2), recipients(null, null, Collections.singletonList(role),
                Collections.singletonList(disabledUser)));
        ListView view = noticeClaim(form, other, org);
        // The confirm message counts 3 records: 1 notified by rule and 2 needing recipients.
        assertEquals("共3条记录，已按规则通知认领1条，需指定参与认领用户信息2条，确认是否继续？", view.getConfirms().get(0).message);

        view.answerConfirm(MessageBoxResult.Yes);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(org, shown.getCustomParam("orgId"));
        // Group g1 gives u1 and org gives u3, so each leftover's expected receivers are {u1, u3}.
        String chosen = recipients(Collections.singletonList(group), Collections.singletonList(org), null, null);
        chooseRecipients(view, chosen);

        // One message per detail: the rule's recipients for the first, the chosen ones for the leftovers.
        assertEquals(Collections.singletonList(set(user)), messages(byRule));
        assertEquals(Collections.singletonList(set(user, orgUser)), messages(left1));
        assertEquals(Collections.singletonList(set(user, orgUser)), messages(left2));
        assertEquals(chosen, CACHE.get(left1.toString(), String.class));
        // One flow-confirm log row is expected per leftover, 2 in total.
        assertEquals(2, QueryServiceHelper.query("cas_flowconfirmlog", "id",
                new QFilter[] {new QFilter("detailid", "in", Arrays.asList(left1, left2))}).size());
        // The leftover's rulesname is expected to be a single space.
        assertEquals(" ", QueryServiceHelper.queryOne("bei_transdetail_cas", "rulesname",
                new QFilter("id", "=", left2).toArray()).getString("rulesname"));
        assertEquals("success: 操作成功。", last(view));
        assertEquals(1, view.getRefreshCount());
    }

    @Test
    void noLeftoversNotifiesSuccess() {
        String form = "bei_intelrec_list";
        detail(form, org, "R1");
        ListView view = noticeClaim(form, org);
        assertTrue(view.getConfirms().isEmpty());
        assertEquals("success: 操作成功。", last(view));
        assertEquals(1, view.getRefreshCount());
    }

    @Test
    void leftoversOfTwoCompanies() {
        String form = "bei_intelrec_list";
        Object other = store("bos_org", "name", "Other org").getPkValue();
        List<Object> leftovers = Arrays.asList(detail(form, org, "L1"), detail(form, other, "L2"));
        // The leftovers belong to two different companies, so an error is expected instead of a
        // confirm, and the recipient form never opens.
        autoclaimLeaves(leftovers, null);
        ListView view = noticeClaim(form, org, other);
        assertEquals("error: 共2条记录，已按规则通知认领0条，剩余2条交易明细属于不同的资金组织，如需批量通知认领请预先配置通知认领方案。", last(view));
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(1, view.getRefreshCount());
    }

    @Test
    void noEnabledUser() {
        String form = "bei_intelrec_list";
        Object left = detail(form, org, "L1");
        autoclaimLeaves(Collections.singletonList(left), null);
        ListView view = noticeClaim(form, org);
        view.answerConfirm(MessageBoxResult.Yes);
        // The choice names only the disabled group and the enabled u1. A tip is still expected,
        // and no message, log or refresh follows, so a directly listed enabled user does not
        // satisfy the check.
        chooseRecipients(view, recipients(Collections.singletonList(disabledGroup), null, null, Collections.singletonList(user)));
        assertEquals("tip: 选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。", last(view));
        assertTrue(messages(left).isEmpty());
        assertTrue(QueryServiceHelper.query("cas_flowconfirmlog", "id",
                new QFilter[] {new QFilter("detailid", "=", left)}).isEmpty());
        assertEquals(0, view.getRefreshCount());
    }

    @Test
    void confirmCancelled() {
        String form = "bei_intelrec_list";
        Object byRule = detail(form, org, "R1");
        Object left = detail(form, org, "L1");
        autoclaimLeaves(Collections.singletonList(left), recipients(null, null, null, Collections.singletonList(user)));
        ListView view = noticeClaim(form, org);
        // Cancelling skips the recipient form, but the rule-claimed detail is still notified and
        // the list refreshes once.
        view.answerConfirm(MessageBoxResult.Cancel);
        // Only the details claimed by rule are notified.
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(Collections.singletonList(set(user)), messages(byRule));
        assertTrue(messages(left).isEmpty());
        assertEquals(1, view.getRefreshCount());
    }

    @ParameterizedTest
    @ValueSource(strings = {"bei_intelrec_list", "bei_intelpay_list"})
    void matchesOpenConfirmForm(String form) {
        boolean rec = "bei_intelrec_list".equals(form);
        Object scheme = store("cas_smartmatch", "number", "M", "enable", "1", "biztype", rec ? "REC" : "PAY").getPkValue();
        Object account = store("bd_accountbanks", "number", "A").getPkValue();
        Object cny = store("bd_currency", "name", "人民币").getPkValue();
        detail(form, org, "M1", "accountbank", account, "currency", cny);
        Object rest = detail(form, org, "M2");
        // The bill matches M1 on org, account, currency and amount 10. M2 has none of these, so
        // one detail matches and one is left.
        store(rec ? "cas_recbill" : "cas_paybill", "org", org, rec ? "accountbank" : "payeracctbank", account,
                "currency", cny, rec ? "actrecamt" : "actpayamt", BigDecimal.TEN);
        ListView view = noticeClaim(form, org);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cas_enterconfirm", shown.getFormId());
        assertEquals("notice", shown.getCustomParam("opflag"));
        // The custom params carry counts as strings: 2 selected, 1 matched and 1 failed. noticeId
        // is a JSON list holding only the unmatched detail.
        assertEquals("2", shown.getCustomParam("selectedSize"));
        assertEquals("1", shown.getCustomParam("successIds"));
        assertEquals("1", shown.getCustomParam("failIds"));
        String noticeId = (String) shown.getCustomParam("noticeId");
        assertEquals(Collections.singletonList(rest), new ArrayList<>(SerializationUtils.fromJsonString(noticeId, List.class)));
        // The confirm form gives back the rest, which autoclaim notifies.
        FormView child = view.getChildViews().get(0);
        child.returnDataToParent(Collections.singletonMap("returnNoticeId", noticeId));
        child.close();
        assertEquals("success: 操作成功。", last(view));
        assertEquals(1, view.getRefreshCount());
        // Deletes the enabled scheme stored here because stored data outlives the test.
        OperationServiceHelper.executeOperate("delete", "cas_smartmatch", new Object[] {scheme}, OperateOption.create());
    }

    @Test
    void cancelNoticeAndNoticeBillLink() {
        String form = "bei_intelrec_list";
        // The unique billno makes the notice-bill link resolve to the bill stored in this test.
        String billno = "CC" + System.nanoTime();
        Object bill = store("cas_claimcenterbill", "billno", billno).getPkValue();
        detail(form, org, "N1", "claimnoticebillno", billno);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(form);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("company.id", "=", org));
        ListView view = (ListView) FormRuntime.open(parameter);
        // org is created fresh before each test, so row 0 is the N1 detail.
        view.selectRows(0);
        view.invokeOperation("cancelnotice");
        assertEquals("success: 操作成功。", last(view));
        assertEquals(1, view.getRefreshCount());

        // Clicking the billno link is expected to open that claim center bill by its key, in view
        // mode, in a new main tab.
        view.hyperLinkClick("claimnoticebillno", 0);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("cas_claimcenterbill", shown.getFormId());
        assertEquals(bill, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }
}
