/*
 * Returns localised messages for the return and sync actions, loaded by key from the
 * tmc-bei-business resource.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class BankPayResource {

	public String getBitbackSuccessMsg() {
		return ResManager.loadKDString("退回成功。", "BankPayResource_0", "tmc-bei-business", new Object[0]);
	}

	public String getSyncbestatusSuccessMsg() {
		return ResManager.loadKDString("同步银企状态成功。", "BankPayResource_1", "tmc-bei-business", new Object[0]);
	}
}
