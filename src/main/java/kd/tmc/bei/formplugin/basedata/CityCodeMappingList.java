/*
 * List plugin for the city code mapping list. Clicking the synccity toolbar item runs the city
 * code sync service. An error result shows the service's message; otherwise a success notice is
 * shown and the list grid is reloaded.
 */
package kd.tmc.bei.formplugin.basedata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.tmc.bei.business.service.CityCodeSyncService;
import kd.tmc.bei.common.bean.BaseResult;
import kd.tmc.bei.common.enums.ResultCodeEnum;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class CityCodeMappingList extends AbstractTmcBillBaseList {
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        switch(key) {
            case "synccity":
                CityCodeSyncService ccSyncServ = new CityCodeSyncService();
                BaseResult<Object> syncResult = ccSyncServ.syncCityCode();
                // Only the ERROR code counts as failure. Any other result code, including a null
                // one, takes the success branch and refreshes billlistap so the synced rows
                // appear.
                if(ResultCodeEnum.ERROR.getCode().equals(syncResult.getResultCode())) {
                    this.getView().showTipNotification(syncResult.getResultMsg());
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("获取省市信息成功。", "BEI-P-345577", "tmc-bei-formplugin", new Object[0]));
                    billList.refresh();
                }
            default:
        }
    }
}
