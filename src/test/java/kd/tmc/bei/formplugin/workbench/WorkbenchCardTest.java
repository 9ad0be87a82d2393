/*
 * Checks the card area of the collection and payment workbench lists. openCards stores one
 * organisation's details in three currencies and its in-transit bills, then opens the list
 * filtered by that organisation and, if asked, by March 2024. It also runs the client callbacks
 * that fill the cards. card joins a card's currency, amount and count labels so each assertion
 * compares a whole card. openCards sets the org field, and the drill-down test reads it
 * afterwards, so openCards must run before that assertion.
 */
package kd.tmc.bei.formplugin.workbench;

import static kd.tmc.bei.formplugin.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** WorkbenchCardBaseListPlugin on both workbench lists. */
class WorkbenchCardTest {

    /**
     * Builds a new SimpleDateFormat on each call, so the result is midnight of that day in the
     * JVM's default time zone; a malformed text throws ParseException out of the test.
     */
    static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Only the collection list returns true; the expected values treat any other form id,
     * including the payment list, as payment mode.
     */
    private static boolean rec(String form) {
        return "bei_intelrec_list".equals(form);
    }

    /**
     * Primary key of the organisation stored by the latest openCards call; it stays null until
     * then and is compared with the in-transit list's org.id parameter.
     */
    private Object org;

    /**
     * One organisation's details: CNY pending 100, 50, 20 and partly confirmed 8, confirmed 40; USD pending 10, 5;
     * EUR pending 1. In-transit bills in CNY: 33 and 7 (plus a closed one). The list is filtered by the organisation
     * and, if dated, March 2024; the client then calls back.
     */
    private ListView openCards(String form, boolean dated) throws Exception {
        org = store("bos_org", "number", "CARD", "name", "Card org").getPkValue();
        Object cny = store("bd_currency", "name", "人民币", "sign", "¥").getPkValue();
        Object usd = store("bd_currency", "name", "美元", "sign", "$").getPkValue();
        Object eur = store("bd_currency", "name", "欧元", "sign", "€").getPkValue();
        // Each row holds the currency key, the receredtype code and the amount. Worked CNY totals:
        // pending 100+50+20=170, plus the partly confirmed 8 gives the 178 card, and with the
        // confirmed 40 the all card shows 218. USD pending 10+5=15 over two details.
        Object[][] details = {{cny, "0", 100}, {cny, "0", 50}, {cny, "0", 20}, {cny, "5", 8}, {cny, "3", 40},
            {usd, "0", 10}, {usd, "0", 5}, {eur, "0", 1}};
        String entity = rec(form) ? "bei_intelrec" : "bei_intelpay";
        for (Object[] d : details) {
            // The amount goes through toString so the int becomes an exact BigDecimal. Credit and
            // debit get the same amount, so either workbench's amount field sees it.
            BigDecimal amount = new BigDecimal(d[2].toString());
            store(entity, "company", org, "currency", d[0], "receredtype", d[1], "creditamount", amount,
                    "debitamount", amount, "bizdate", day("2024-03-10"));
        }
        String bill = rec(form) ? "cas_recbill" : "cas_paybill";
        String amountField = rec(form) ? "actrecamt" : "actpayamt";
        // Status B and C bills, 33+7=40 over two bills, make up the expected in-transit card; the
        // status E bill of 100 is expected to stay out of it.
        for (Object[] b : new Object[][] {{"B", 33}, {"C", 7}, {"E", 100}}) {
            store(bill, "billstatus", b[0], "sourcebilltype", entity, "org", org, "currency", cny,
                    amountField, new BigDecimal(b[1].toString()), "bizdate", day("2024-03-10"));
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(form);
        // The cards are expected to follow this list filter, which restricts the company to the
        // stored organisation.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("company.id", "in", Collections.singletonList(org)));
        if (dated) {
            // The range is half-open, from March 1 to before April 1, so the details and bills
            // dated March 10 fall inside it.
            parameter.getListFilterParameter().getQFilters().add(new QFilter("bizdate", ">=", day("2024-03-01"))
                    .and(new QFilter("bizdate", "<", day("2024-04-01"))));
        }
        ListView view = (ListView) FormRuntime.open(parameter);
        // The cards are read only after this call, matching the client round trip the list goes
        // through when it opens.
        view.runClientCallBacks();
        return view;
    }

    /**
     * Joins the three labels with single spaces; a card whose labels are all empty reads as two
     * spaces, as noDateFilter expects.
     */
    private static String card(ListView view, String prefix) {
        return ((Label) view.getControl(prefix + "showcurrency")).getText() + " "
                + ((Label) view.getControl(prefix + "showamount")).getText() + " "
                + ((Label) view.getControl(prefix + "showcount")).getText();
    }

    @ParameterizedTest
    @ValueSource(strings = {"bei_intelrec_list", "bei_intelpay_list"})
    void filterRefreshesCards(String form) throws Exception {
        ListView view = openCards(form, true);
        // Every status counts; in payment mode the partly confirmed 8 adds to the amount, not the count.
        assertEquals(rec(form) ? "人民币 178.00 4笔" : "人民币 178.00 3笔", card(view, "tobeconfirm"));
        assertEquals("人民币 40.00 1笔", card(view, "confirm"));
        assertEquals("人民币 218.00 5笔", card(view, "all"));
        // One entry row is expected per currency: CNY, USD and EUR.
        assertEquals(3, view.getModel().getEntryEntity("allentity").size());
        // All eight details count. Unaccounted is 7 on collection, the six pending rows (CNY 3,
        // USD 2, EUR 1) plus the partly confirmed one, and 6 on payment, which leaves the partly
        // confirmed one out. The single confirmed detail is the accounted one.
        assertEquals(8L, view.getModel().getValue("all_num"));
        assertEquals(rec(form) ? 7L : 6L, view.getModel().getValue("noaccounted_num"));
        assertEquals(1L, view.getModel().getValue("accounted_num"));
        assertEquals("人民币 40.00 2笔", card(view, "enroute"));
        // This counts the two status B and C in-transit bills.
        assertEquals(2L, view.getModel().getValue("rec_count"));
        assertEquals(false, view.getControlMetadata("imagerec_panel").get("vi"));
        assertEquals(true, view.getControlMetadata("detail_panel").get("vi"));
    }

    @Test
    void arrowsPageCurrencies() throws Exception {
        ListView view = openCards("bei_intelrec_list", true);
        // Three currencies: the right arrow pages on, the left one back.
        assertEquals(true, view.getVisible("tobeconfirm_r"));
        assertEquals(false, view.getVisible("tobeconfirm_l"));
        // Clicking the arrow and clicking its panel both page by one currency, in the order CNY,
        // USD, EUR.
        view.click("tobeconfirm_r");
        assertEquals("美元 15.00 2笔", card(view, "tobeconfirm"));
        view.click("tobeconfirm_r_panel");
        assertEquals("欧元 1.00 1笔", card(view, "tobeconfirm"));
        assertEquals(false, view.getVisible("tobeconfirm_r"));
        assertEquals(true, view.getVisible("tobeconfirm_l"));
        // Two steps back, one by the arrow and one by its panel, return to the first currency. The
        // left arrow then hides again.
        view.click("tobeconfirm_l");
        view.click("tobeconfirm_l_panel");
        assertEquals("人民币 178.00 4笔", card(view, "tobeconfirm"));
        assertEquals(false, view.getVisible("tobeconfirm_l"));
        // One currency: no arrows, a click changes nothing.
        view.click("enroute_r");
        assertEquals("人民币 40.00 2笔", card(view, "enroute"));
        assertEquals(false, view.getVisible("enroute_r"));
        assertEquals(false, view.getVisible("enroute_l"));
    }

    @Test
    void inTransitPanelOpensBillList() throws Exception {
        ListView view = openCards("bei_intelrec_list", true);
        view.click("rec_panel");
        // The panel click is expected to open exactly one form, the business bill list.
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("cas_recbill", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(true, shown.getCustomParam("isopenbyhyperlink"));
        assertEquals(Collections.singletonList(org.toString()), shown.getCustomParam("org.id"));
        // The list's half-open March filter is passed on as inclusive day strings, March 1 to
        // March 31. The status parameter lists A to D.
        assertEquals(Arrays.asList("2024-03-01", "2024-03-31"), shown.getCustomParam("bizdate"));
        assertEquals(Arrays.asList("A", "B", "C", "D"), shown.getCustomParam("billstatus"));
        QFilter filter = shown.getListFilterParameter().getQFilters().get(0);
        assertEquals("sourcebilltype", filter.getProperty());
        // The opened child view is a list of the same bill entity the parameter names.
        assertEquals(shown.getBillFormId(), ((ListView) view.getChildViews().get(0)).getEntityId());
    }

    @ParameterizedTest
    @ValueSource(strings = {"bei_intelrec_list", "bei_intelpay_list"})
    void captionsFollowMode(String form) {
        // The list is opened without any filter, because the captions depend only on the mode.
        ListView view = FormRuntime.openList(form);
        assertEquals(rec(form) ? "待确认/部分确认" : "待确认", view.getModel().getValue("progtext1"));
        assertEquals("已确认", view.getModel().getValue("progtext"));
        assertEquals("全部", view.getModel().getValue("progtext2"));
        assertEquals(rec(form) ? "在途收款单" : "在途付款单", view.getModel().getValue("progtext3"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"bei_intelrec_list", "bei_intelpay_list"})
    void noDateFilter(String form) throws Exception {
        ListView view = openCards(form, false);
        // The business cards follow the list filter; the in-transit card has no date range and stays empty.
        assertEquals("人民币 218.00 5笔", card(view, "all"));
        // Without a date range the in-transit labels stay empty, so the card reads as two spaces.
        assertEquals("  ", card(view, "enroute"));
        assertEquals(0L, view.getModel().getValue("rec_count"));
        assertEquals(false, view.getVisible("enroute_r"));
    }
}
