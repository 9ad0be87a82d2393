/*
 * Opens the bei_transdetail_linkquery list the way a linking form would, passing company and
 * account ids plus a bizdate keyword as custom parameters, and checks how TransDetailHyperlinkList
 * reacts. One test checks that a fixed set of toolbar items is hidden whatever the parameters. The
 * other checks that the company, account and date filter columns come out in that order, preset
 * from the parameters.
 */
package kd.tmc.bei.formplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** TransDetailHyperlinkList on the bei_transdetail_linkquery list. */
class TransDetailHyperlinkListTest {

    /**
     * Shared by both tests; the company and account ids go in as one-element lists and bizdate as
     * a keyword, and these become the defaults of the three filter columns.
     */
    private static ListView open(Object companyId, Object accountId, Object bizdate) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bei_transdetail_linkquery");
        parameter.setCustomParam("company.id", Collections.singletonList(companyId));
        parameter.setCustomParam("accountbank.id", Collections.singletonList(accountId));
        parameter.setCustomParam("bizdate", bizdate);
        return (ListView) FormRuntime.open(parameter);
    }

    @Test
    void toolbarItemsHidden() {
        ListView list = open(1L, 2L, "today");
        // The key doubles as the assertion message, so a failure names the item that is still
        // visible.
        for (String key : new String[]{"tblgenrecbill", "tbltransup", "tbltransdown", "tblbankwithholding", "tblrecered",
                "bar_thmore", "btn_markrenote", "baritemap1"}) {
            assertEquals(Boolean.FALSE, list.getVisible(key), key);
        }
    }

    @Test
    void filtersFromOpener() {
        DynamicObject account = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        account.set("name", "TDL2 account");
        // The account is saved first so that the account column can build a combo item carrying
        // its id and its name as the caption.
        SaveServiceHelper.save(new DynamicObject[]{account});
        ListView list = open(7L, account.getPkValue(), "lastmonth");
        assertEquals(Arrays.asList("company.name", "accountbank.bankaccountnumber", "bizdate"),
                list.getFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        // Filter defaults are strings, so the company id 7 comes back as "7" and the account id as
        // its toString form.
        assertEquals(Collections.singletonList("7"), ((CommonFilterColumn) list.getFilterColumns().get(0)).getDefaultValues());
        CommonFilterColumn accounts = (CommonFilterColumn) list.getFilterColumns().get(1);
        assertEquals(Collections.singletonList(account.getPkValue().toString()), accounts.getDefaultValues());
        assertEquals(account.getPkValue().toString(), accounts.getComboItems().get(0).getValue());
        assertEquals("TDL2 account", accounts.getComboItems().get(0).getCaption().getLocaleValue());
        CommonFilterColumn dates = (CommonFilterColumn) list.getFilterColumns().get(2);
        // The date column is not custom, and the keyword shows up both as the column default and
        // as the control filter on bizdate.
        assertFalse(dates.isCustom());
        assertEquals("lastmonth", dates.getDefaultValue());
        assertEquals(Collections.singletonList("lastmonth"), list.getControlFilters().getFilter("bizdate"));
    }
}
