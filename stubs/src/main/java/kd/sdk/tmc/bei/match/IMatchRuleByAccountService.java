// Host platform stand-in: extension point that may replace the account number used to match a bank account.
package kd.sdk.tmc.bei.match;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMatchRuleByAccountService {

    String replaceAccount(DynamicObject transDetail);
}
