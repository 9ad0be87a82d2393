package kd.bos.orm.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Dotted paths through references, entries and multi-select fields, in filters and select lists. */
class QFilterTest {
    private static DynamicObject store(String entity, Object... fieldValues) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void dottedPaths() throws Exception {
        String tag = "Q" + System.nanoTime();
        DynamicObject org = store("bos_org", "name", tag + "org");
        DynamicObject cny = store("bd_currency", "name", tag + "CNY", "number", "CNY");
        DynamicObject account = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        account.set("bankaccountnumber", tag);
        account.set("company", org.getPkValue());
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        SaveServiceHelper.save(new DynamicObject[] {account});
        DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_transdetail"));
        detail.set("accountbank", account);
        detail.set("bizdate", new Date());
        detail.getDynamicObjectCollection("recedbillentry").addNew().set("e_recedbillnumber", tag + "-1");
        detail.getDynamicObjectCollection("recedbillentry").addNew().set("e_recedbillnumber", tag + "-2");
        SaveServiceHelper.save(new DynamicObject[] {detail});

        QFilter filter = new QFilter("accountbank.company.name", QCP.equals, tag + "org");
        filter.and(new QFilter("accountbank.currency.fbasedataid.name", "like", tag + "%"))
                .and(new QFilter("accountbank.id", QCP.in, Arrays.asList(account.getPkValue(), 1L)));
        filter.and(new QFilter("recedbillentry.e_recedbillnumber", "!=", "x").or(new QFilter("billno", "is null", null)));
        QFilter copy = QFilter.fromSerializedString(filter.copy().toSerializedString());
        assertEquals(3, copy.getNests(false).size());
        assertEquals(4, copy.getNests(true).size());

        DynamicObjectCollection rows = QueryServiceHelper.query("bei_transdetail",
                "id,accountbank,accountbank.company.id,accountbank.company.name cname,recedbillentry.e_recedbillnumber",
                copy.toArray());
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(detail.getPkValue(), row.getPkValue());
        assertEquals(account.getPkValue(), row.getLong("accountbank"));
        assertEquals(String.valueOf(org.getPkValue()), row.getString("accountbank.company.id"));
        assertEquals(tag + "org", row.getString("cname"));
        assertTrue(row.getString("recedbillentry.e_recedbillnumber").startsWith(tag));

        DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache("bei_transdetail", "id", copy.toArray());
        assertEquals(tag + "CNY", loaded.getDynamicObject("accountbank").getDynamicObjectCollection("currency").get(0)
                .getDynamicObject("fbasedataid").getString("name"));
        assertEquals(2, loaded.getDynamicObjectCollection("recedbillentry").size());
        assertEquals(org.getPkValue(), loaded.get("accountbank.company_id"));
    }
}
