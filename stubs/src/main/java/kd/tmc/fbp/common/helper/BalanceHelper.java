// Replacement of the maker's shared library: turns manually entered balance rows into bank balance records (bei_bankbalance).
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BalanceHelper {

    private static final String BALANCE = "bei_bankbalance";
    private static final String[] AMOUNTS = {"amount", "valibalance", "freezebalance", "lstbalance"};

    /**
     * Each row with an amount (not empty or zero) becomes a balance: a row marked isoverride updates the
     * stored balance of its account, currency and day (added to updateList); any other row, or a marked row
     * whose balance is no longer stored, is a new balance (added to saveList). A row without account,
     * currency or day cannot be stored and throws KDBizException.
     */
    public static void handDoBatchSaveBalanceOperation(DynamicObjectCollection rows, List<DynamicObject> saveList,
                                                       List<DynamicObject> updateList) {
        for (DynamicObject row : rows) {
            if (EmptyUtil.isEmpty(row.get("amount"))) {
                continue;
            }
            DynamicObject account = row.getDynamicObject("accountbank");
            DynamicObject currency = row.getDynamicObject("currency");
            if (account == null || currency == null || row.getDate("bizdate") == null) {
                throw new KDBizException(ResManager.loadKDString("第%s行余额缺少账号、币种或日期，无法保存。",
                        "BalanceHelper_0", "tmc-fbp-common", new Object[]{row.getInt("seq")}));
            }
            DynamicObject balance = null;
            if (row.getInt("isoverride") == 1) {
                DynamicObject[] stored = BusinessDataServiceHelper.load(BALANCE,
                        "company,accountbank,currency,bizdate,bank,amount,valibalance,freezebalance,lstbalance", new QFilter[]{
                                new QFilter("accountbank", "=", account.getPkValue()),
                                new QFilter("currency", "=", currency.getPkValue()),
                                new QFilter("bizdate", "=", row.getDate("bizdate"))});
                balance = stored.length > 0 ? stored[0] : null;
            }
            if (balance == null) {
                balance = new DynamicObject(EntityMetadataCache.getDataEntityType(BALANCE));
                balance.set("company", row.getDynamicObject("company"));
                balance.set("accountbank", account);
                balance.set("currency", currency);
                balance.set("bizdate", row.getDate("bizdate"));
                balance.set("bank", account.getDynamicObject("bank"));
                saveList.add(balance);
            } else {
                updateList.add(balance);
            }
            for (String field : AMOUNTS) {
                balance.set(field, row.get(field));
            }
        }
    }
}
