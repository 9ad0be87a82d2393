/*
 * Opens the cross-check transaction type form and drives its rule grid, one row per enabled field
 * definition, as a user would. A one-time setup stores two countries, three bank records differing
 * in enable flag and country, one currency, nine enabled field definitions and one disabled
 * definition. The helpers locate a grid row by field key and hand a result back from the most
 * recently opened child form. Tests cover row creation and locked cells, the valid-value,
 * default-value and condition dialogs, typed checks on defaults, and the cross-currency flag that
 * shows two extra rows.
 */
package kd.tmc.bei.formplugin.crosstrantype;

import static kd.tmc.bei.formplugin.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The rule grid of a cross-check transaction type, driven as a user does on the edit form. */
class CrossTranTypeEditTest {
    /**
     * The nine enabled field keys; index i pairs with types[i] in the setup, and the first test
     * sorts grid rows into this order.
     */
    private static final List<String> KEYS = List.of("payeename", "amount", "paytype", "branchcode", "payeebank",
            "isurgent", "expdate", "paycurrency", "paydate");
    private static Object cn;
    private static Object b1;

    @BeforeAll
    static void data() {
        cn = store("bd_country", "number", "CN", "name", "中国").getPkValue();
        Object us = store("bd_country", "number", "US", "name", "美国").getPkValue();
        Object meta = store("bos_formmeta", "number", "bd_bebank", "name", "行名行号").getPkValue();
        Object currencyMeta = store("bos_formmeta", "number", "bd_currency", "name", "币种").getPkValue();
        store("bd_currency", "number", "CTT3", "name", "CTT3", "enable", "1");
        b1 = store("bd_bebank", "number", "B1", "name", "一", "enable", "1", "country", cn, "branchcode", "BR1").getPkValue();
        // B2 is disabled and B3 belongs to the second country, so the two bank lookups show
        // different subsets of the three records.
        store("bd_bebank", "number", "B2", "name", "二", "enable", "0", "country", cn, "branchcode", "BR2");
        store("bd_bebank", "number", "B3", "name", "三", "enable", "1", "country", us, "branchcode", "BR3");
        // Field type per key. Type 4 entries get a base-data form as lookup source: the currency
        // form for paycurrency and the bank form for the others.
        String[] types = {"1", "2", "3", "4", "4", "5", "6", "4", "6"};
        for (int i = 0; i < KEYS.size(); i++) {
            store("bei_crosstranfield", "number", KEYS.get(i), "name", "字段" + i, "fieldtype", types[i], "enable", "1",
                    "issee", true, "comboxvalue", "paytype".equals(KEYS.get(i)) ? "1:普通,2:加急" : "",
                    "basedatatype", types[i].equals("4") ? ("paycurrency".equals(KEYS.get(i)) ? currencyMeta : meta) : null);
        }
        // A disabled definition, expected to get no grid row.
        store("bei_crosstranfield", "number", "remark", "name", "停用字段", "fieldtype", "1", "enable", "0");
    }

    /**
     * Linear scan for the row with this field key; returns -1 when none matches.
     */
    private static int row(FormView view, String fieldKey) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entry");
        for (int i = 0; i < rows.size(); i++) {
            if (fieldKey.equals(rows.get(i).getString("fieldkey"))) {
                return i;
            }
        }
        return -1;
    }

    private static String value(FormView view, String field, String fieldKey) {
        return view.getModel().getEntryEntity("entry").get(row(view, fieldKey)).getString(field);
    }

    /** The child form last opened closes with this data. */
    private static FormView closeChild(FormView view, Object data) {
        // The last child view is the most recently opened dialog; its result is returned before it
        // is closed.
        FormView child = view.getChildViews().get(view.getChildViews().size() - 1);
        child.returnDataToParent(data);
        child.close();
        return child;
    }

    @Test
    void newTypeGetsRuleRowsWithCellsLocked() {
        FormView view = FormRuntime.open("bei_crosstrantype");
        // Rows are sorted by their KEYS index before comparing, so this checks one row per enabled
        // field whatever the grid order, with the disabled remark field absent.
        assertEquals(KEYS, view.getModel().getEntryEntity("entry").stream().map(r -> r.getString("fieldkey"))
                .sorted((a, b) -> KEYS.indexOf(a) - KEYS.indexOf(b)).collect(Collectors.toList()));
        // Building the rows on a new form does not mark the model changed.
        assertFalse(view.getModel().getDataChanged());
        // text and decimal: only the value limit locked; combo: only the length limit; the others: both
        String[][] locked = {{"payeename", "islimitvalue"}, {"amount", "islimitvalue"}, {"paytype", "islimitlength"},
                {"branchcode", "islimitlength", "islimitvalue"}, {"isurgent", "islimitlength", "islimitvalue"},
                {"expdate", "islimitlength", "islimitvalue"}};
        for (String[] l : locked) {
            int r = row(view, l[0]);
            for (String cell : new String[]{"islimitlength", "islimitvalue"}) {
                // null means the cell's enable state was left untouched; FALSE means it was
                // locked.
                assertEquals(List.of(l).contains(cell) ? Boolean.FALSE : null, view.getEnable(cell, r), l[0] + " " + cell);
            }
        }
        // Until the cross-currency flag is set, the pay currency and pay date rows are unseen and
        // their issee cell is locked.
        for (String key : new String[]{"paycurrency", "paydate"}) {
            assertEquals("false", value(view, "issee", key));
            assertEquals(Boolean.FALSE, view.getEnable("issee", row(view, key)));
        }
        assertEquals("true", value(view, "issee", "payeename"));

        // an existing type with a rule for one field gains rows for the other fields only
        DynamicObject type = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_crosstrantype"));
        type.set("number", "CTT1");
        DynamicObject saved = type.getDynamicObjectCollection("entry").addNew();
        saved.set("fieldname", "字段0");
        saved.set("fieldtype", "1");
        saved.set("fieldkey", "payeename");
        saved.set("defaultvalue", "张三");
        SaveServiceHelper.save(new DynamicObject[]{type});
        FormView edit = FormRuntime.openBill("bei_crosstrantype", type.getPkValue());
        DynamicObjectCollection rows = edit.getModel().getEntryEntity("entry");
        // The saved default stays in row 0, and that row's value limit is locked just as on a new
        // row.
        assertEquals(KEYS.size(), rows.size());
        assertEquals("张三", rows.get(0).getString("defaultvalue"));
        assertEquals(Boolean.FALSE, edit.getEnable("islimitvalue", 0));
    }

    @Test
    void validValuesDialogResultWrittenToRow() {
        FormView view = FormRuntime.open("bei_crosstrantype");
        int r = row(view, "paytype");
        // Clicking the valid-values cell opens the dialog with the field's combo list; the
        // returned comma list is written to virtualvalue.
        view.click("virtualvalue", r);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bei_crosstrantype_cvv", shown.getFormId());
        assertEquals("1:普通,2:加急", shown.getCustomParam("comboxvalue"));
        closeChild(view, "1,2");
        assertEquals("1,2", value(view, "virtualvalue", "paytype"));
    }

    @Test
    void defaultValueDialogsAndLookupList() {
        FormView view = FormRuntime.open("bei_crosstrantype");
        // With the value limit on but no valid values chosen, the default-value click only shows a
        // tip and opens nothing.
        view.getModel().setValue("islimitvalue", true, row(view, "paytype"));
        view.click("defaultvalue", row(view, "paytype"));
        assertEquals("tip: 请先选择有效值。", view.getNotifications().get(0).toString());
        assertTrue(view.getShownForms().isEmpty());

        // Shown form 0 is the date dialog, which receives the field type. Shown form 1, for
        // isurgent, receives a fixed true/false combo list and writes back the chosen value.
        view.click("defaultvalue", row(view, "expdate"));
        assertEquals("6", view.getShownForms().get(0).getCustomParam("fieldtype"));
        view.click("defaultvalue", row(view, "isurgent"));
        assertEquals("true:是,false:否", view.getShownForms().get(1).getCustomParam("comboxvalue"));
        assertEquals("bei_crosstrantype_cdv", closeChild(view, "true").getFormId());
        assertEquals("true", value(view, "defaultvalue", "isurgent"));

        // base data: enabled records of the header country only; the branch code becomes the default
        view.getModel().setValue("bdcountry", cn);
        // B2 is left out as disabled and B3 for being in the other country.
        view.click("defaultvalue", row(view, "branchcode"));
        ListView list = (ListView) view.getChildViews().get(view.getChildViews().size() - 1);
        assertEquals(List.of("B1"), list.getRows().stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        list.selectRows(0);
        list.returnSelected();
        // The text cell gets the branch code while the bank's id goes to defaultvalueid.
        assertEquals("BR1", value(view, "defaultvalue", "branchcode"));
        assertEquals(b1.toString(), value(view, "defaultvalueid", "branchcode"));
        // any other base-data row takes the record's number, from the enabled records of every country
        view.click("defaultvalue", row(view, "payeebank"));
        list = (ListView) view.getChildViews().get(view.getChildViews().size() - 1);
        // Sorted because the list order is not fixed.
        assertEquals(List.of("B1", "B3"), list.getRows().stream().map(o -> o.getString("number")).sorted().collect(Collectors.toList()));
        // Selects B3 by looking up its index rather than assuming its position.
        list.selectRows(list.getRows().indexOf(list.getRows().stream().filter(o -> "B3".equals(o.getString("number"))).findFirst().get()));
        list.returnSelected();
        assertEquals("B3", value(view, "defaultvalue", "payeebank"));
        // a currency row: the enabled currencies
        view.click("defaultvalue", row(view, "paycurrency"));
        list = (ListView) view.getChildViews().get(view.getChildViews().size() - 1);
        assertEquals(List.of("CTT3"), list.getRows().stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        list.selectRows(0);
        list.returnSelected();
        assertEquals("CTT3", value(view, "defaultvalue", "paycurrency"));
    }

    @Test
    void mustFillConditionStoredAndDescriptionShortened() {
        FormView view = FormRuntime.open("bei_crosstrantype");
        view.click("mustfillconditiondesc", row(view, "amount"));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_conditionedit", shown.getFormId());
        // The condition editor is opened against cas_paybill.
        assertEquals("cas_paybill", shown.getCustomParam("entityNumber"));
        String desc = "付款金额大于一百万且收款人为个人且付款方式为加急且币种不是人民币时本字段必须填写否则不予提交到银行处理";
        String json = "{\"expression\":\"actpayamt > 1000000\",\"exprDesc\":\"" + desc + "\"}";
        closeChild(view, json);
        // The full JSON goes to the hidden tag field, while the visible description is cut to its
        // first 40 characters plus six dots.
        assertEquals(json, value(view, "mustfillcondition_tag", "amount"));
        assertEquals(desc.substring(0, 40) + "......", value(view, "mustfillconditiondesc", "amount"));
        view.click("mustfillconditiondesc", row(view, "amount"));
        // Reopening passes the stored JSON back as the condition to edit.
        assertEquals(json, view.getShownForms().get(1).getCustomParam("condition"));
    }

    @Test
    void typedDefaultsChecked() {
        FormView view = FormRuntime.open("bei_crosstrantype");
        // A non-numeric amount is cleared to an empty string with a tip, while a negative decimal
        // is kept.
        view.getModel().setValue("defaultvalue", "abc", row(view, "amount"));
        assertEquals("", value(view, "defaultvalue", "amount"));
        view.getModel().setValue("defaultvalue", "-3.5", row(view, "amount"));
        assertEquals("-3.5", value(view, "defaultvalue", "amount"));
        // A date with a one-digit day is rejected and cleared while the zero-padded form is kept;
        // the two tips arrive in that order.
        view.getModel().setValue("defaultvalue", "2024-01-5", row(view, "expdate"));
        assertEquals("", value(view, "defaultvalue", "expdate"));
        view.getModel().setValue("defaultvalue", "2024-01-05", row(view, "expdate"));
        assertEquals("2024-01-05", value(view, "defaultvalue", "expdate"));
        assertEquals("[tip: 请输入数值。, tip: 请输入正确的日期格式值。]", view.getNotifications().toString());

        int r = row(view, "branchcode");
        view.getModel().setValue("defaultvalue", "BR1", r);
        view.getModel().setValue("defaultvalueid", b1, r);
        // Clearing the default text also resets the stored record id to 0.
        view.getModel().setValue("defaultvalue", "", r);
        assertEquals(0L, view.getModel().getEntryEntity("entry").get(r).getLong("defaultvalueid"));
    }

    @Test
    void crossCurrencyShowsPayCurrencyAndDateRows() {
        FormView view = FormRuntime.open("bei_crosstrantype");
        // Turning the flag on makes the pay currency and pay date rows seen.
        view.getModel().setValue("iscrosscurrency", true);
        assertEquals("true", value(view, "issee", "paycurrency"));
        assertEquals("true", value(view, "issee", "paydate"));
        // saved with the flag on, the type opens again with those rows seen
        view.invokeOperation("save");
        FormView edit = FormRuntime.openBill("bei_crosstrantype", view.getModel().getDataEntity().getPkValue());
        assertEquals("true", value(edit, "issee", "paycurrency"));
        // Turning the flag off hides them again, while the payeename issee cell stays untouched.
        view.getModel().setValue("iscrosscurrency", false);
        assertEquals("false", value(view, "issee", "paydate"));
        assertNull(view.getEnable("issee", row(view, "payeename")));
    }
}
