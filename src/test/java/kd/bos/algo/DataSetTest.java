package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The workbench cards' DataSet chains (receipt mode) on stored bills. */
class DataSetTest {
    private static final String SELECTED = "receredtype,creditamount,currency,currency.name,currency.sign,"
            + "case when receredtype = '0' or receredtype = '5' then 1 else 0 end unacount "
            + ",case when receredtype = '3' then 1 else 0 end alacount,"
            + "case when receredtype != '0' and receredtype != '3' then 1 else 0 end othercount";
    private static final String[] GROUP = {"currency", "currency.name", "currency.sign"};

    private static DynamicObject store(String entity, Object... fieldValues) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void cardGroups() {
        DynamicObject usd = store("bd_currency", "name", "USD" + System.nanoTime(), "sign", "$");
        String[][] bills = {{"0", "100"}, {"0", "50.5"}, {"3", "20"}, {"5", "10"}};
        for (String[] bill : bills) {
            store("bei_intelrec", "receredtype", bill[0], "creditamount", new BigDecimal(bill[1]), "currency", usd);
        }
        store("cas_recbill", "actrecamt", new BigDecimal("7"), "currency", usd);
        store("cas_recbill", "actrecamt", new BigDecimal("8"), "currency", usd);
        QFilter[] filter = new QFilter("currency.id", "=", usd.getPkValue()).toArray();

        DataSet card = QueryServiceHelper.queryDataSet("card", "bei_intelrec", SELECTED, filter, null);
        DataSet all = card.copy().groupBy(GROUP).sum("creditamount").sum("unacount").sum("alacount")
                .sum("othercount").finish();
        Row row = all.next();
        assertEquals("$", row.getString("currency.sign"));
        assertEquals("180.50", row.getString("creditamount"));
        assertEquals(5L, row.getLong("unacount") + row.getLong("alacount") + row.getLong("othercount"));
        assertFalse(all.hasNext());
        all.close();

        Map<String, String> byStatus = new HashMap<>();
        try (DataSet other = card.copy().select("case when receredtype = '5' then '0' else receredtype end "
                + "receredtype,creditamount,currency,currency.name,currency.sign,unacount,alacount,othercount")
                .groupBy(new String[] {"receredtype", "currency", "currency.name", "currency.sign"})
                .sum("creditamount").sum("unacount").sum("alacount").sum("othercount").finish()) {
            while (other.hasNext()) {
                Row r = other.next();
                byStatus.put(r.getString("receredtype"), r.getString("unacount") + "/" + r.getLong("alacount") + "/"
                        + r.getBigDecimal("creditamount"));
            }
        }
        assertEquals("3/0/160.50", byStatus.get("0"));
        assertEquals("0/1/20.00", byStatus.get("3"));

        try (DataSet onWay = QueryServiceHelper.queryDataSet("card", "cas_recbill",
                "id,actrecamt as actamt,currency,currency.name,currency.sign", filter, null)
                .groupBy(GROUP).sum("actamt").count().finish()) {
            Row r = onWay.next();
            assertEquals(2L, r.getLong("count"));
            assertEquals(0, new BigDecimal("15").compareTo(r.getBigDecimal("actamt")));
            assertEquals(usd.getPkValue(), r.getLong("currency"));
        }
    }
}
