package kd.tmc.bei.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** CNV-1: after conversion each target bill gets payflag and its first entrys row's subacct. */
class TransDetail2BillConvertPluginTest {
    private static DynamicObject store(String entity, Object... fieldValues) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** What the host's convert does: targets from the rule's field map, one entry row, then the rule's plug-ins. */
    private static DynamicObject[] convert(String ruleId, DynamicObject... sources) throws Exception {
        JSONObject rule = EntityMetadataCache.getMetaJson("botp/" + ruleId);
        MainEntityType target = EntityMetadataCache.getDataEntityType(rule.getString("target"));
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        DynamicObject[] bills = new DynamicObject[sources.length];
        for (int i = 0; i < sources.length; i++) {
            bills[i] = new DynamicObject(target);
            JSONObject fieldMap = rule.getJSONObject("fieldMap");
            for (String field : fieldMap.keySet()) {
                bills[i].set(field, sources[i].get(fieldMap.getString(field)));
            }
            for (Object entry : rule.getJSONArray("entries")) {
                bills[i].getDynamicObjectCollection((String) entry).addNew();
            }
            set.add(target.getName(), new ExtendedDataEntity(bills[i]));
        }
        for (Object className : rule.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Class.forName((String) className)
                    .getDeclaredConstructor().newInstance();
            plugIn.setTgtMainType(target);
            plugIn.afterConvert(new AfterConvertEventArgs(set));
        }
        return bills;
    }

    @Test
    void cnv1_fillsPayFlagAndSubAccount() throws Exception {
        store("cas_paymentidentify", "number", "P2", "type", "2", "enable", "1");
        store("cas_paymentidentify", "number", "P1-off", "type", "1", "enable", "0");
        store("cas_paymentidentify", "number", "P1", "type", "1", "enable", "1");
        String number = "CNV" + System.nanoTime();
        store("bd_accountbanks", "number", "other", "bankaccountnumber", number + "9");
        DynamicObject account = store("bd_accountbanks", "number", "A1", "bankaccountnumber", number);
        DynamicObject detail = store("bei_transdetail", "billno", "D1", "oppbanknumber", number);
        DynamicObject unmatched = store("bei_transdetail", "billno", "D2", "oppbanknumber", "none" + number);

        DynamicObject[] bills = convert("bei_transdetail_fca_transupbill", detail, unmatched);

        // The first enabled type-1 record (another test class may have stored one before).
        assertEquals("1", bills[0].getString("payflag.type"));
        assertEquals("1", bills[0].getString("payflag.enable"));
        DynamicObject subAcct = bills[0].getDynamicObjectCollection("entrys").get(0).getDynamicObject("subacct");
        assertEquals(account.getPkValue(), subAcct.getPkValue());
        assertEquals(number, subAcct.getString("bankaccountnumber"));
        assertNull(bills[1].getDynamicObjectCollection("entrys").get(0).get("subacct"));
        // The filled bill is stored and read back with its references.
        SaveServiceHelper.save(new DynamicObject[] {bills[0]});
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "fca_transupbill");
        assertEquals(number, stored.getDynamicObjectCollection("entrys").get(0).getString("subacct.bankaccountnumber"));
        assertEquals(detail.getPkValue(), stored.getLong("sourcebillid"));
    }
}
