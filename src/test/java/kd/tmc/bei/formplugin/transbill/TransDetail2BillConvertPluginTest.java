/*
 * Converts two transaction details through the bei_transdetail_fca_transupbill rule and checks the
 * target bills, one per detail in the order given. The test seeds payment-identify records in
 * three kinds (type 2 enabled, type 1 disabled, type 1 enabled) and two bank accounts whose
 * numbers differ only by a trailing 9. The first detail's oppbanknumber matches one account
 * exactly, and the second matches neither.
 */
package kd.tmc.bei.formplugin.transbill;

import static kd.tmc.bei.formplugin.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormRuntime;

/** After conversion each target bill gets payflag and its first entrys row's subacct. */
class TransDetail2BillConvertPluginTest {

    @Test
    void fillsPayFlagAndSubAccount() {
        store("cas_paymentidentify", "number", "P2", "type", "2", "enable", "1");
        store("cas_paymentidentify", "number", "P1-off", "type", "1", "enable", "0");
        store("cas_paymentidentify", "number", "P1", "type", "1", "enable", "1");
        // The nanoTime suffix makes the account number unique to this run, so only the account
        // stored here can match. Because the "other" account is this number plus 9, a prefix match
        // would not be enough.
        String number = "CNV" + System.nanoTime();
        store("bd_accountbanks", "number", "other", "bankaccountnumber", number + "9");
        DynamicObject account = store("bd_accountbanks", "number", "A1", "bankaccountnumber", number);
        DynamicObject detail = store("bei_transdetail", "billno", "D1", "oppbanknumber", number);
        DynamicObject unmatched = store("bei_transdetail", "billno", "D2", "oppbanknumber", "none" + number);

        DynamicObject[] bills = FormRuntime.convert("bei_transdetail_fca_transupbill", detail.getPkValue(), unmatched.getPkValue());

        // The first enabled type-1 record (another test class may have stored one before).
        assertEquals("1", bills[0].getString("payflag.type"));
        assertEquals("1", bills[0].getString("payflag.enable"));
        DynamicObject subAcct = bills[0].getDynamicObjectCollection("entrys").get(0).getDynamicObject("subacct");
        assertEquals(account.getPkValue(), subAcct.getPkValue());
        assertEquals(number, subAcct.getString("bankaccountnumber"));
        // A detail whose oppbanknumber matches no account leaves subacct null on its first entry
        // row.
        assertNull(bills[1].getDynamicObjectCollection("entrys").get(0).get("subacct"));
    }
}
