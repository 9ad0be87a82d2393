/*
 * Drives a dialog that sets how a source bill links to a target bill for queries. Custom params
 * from the caller prefill the model in afterCreateNewData. afterBindData then locks the source
 * fields, locks the target fields unless "isTail" is true, defaults the query rule to "botp", and
 * fills both query-field combos from entity metadata through setBillComboValue. propertyChanged
 * keeps the combos and their visibility in step with user edits, and beforeF7Select narrows the
 * lookup lists. The "ok" operation hands every field back to the parent view and closes the
 * dialog.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 单据查询链接设置
 */
public class ReceiptQueryLinkEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件
        this.addClickListeners("targetbillapp", "targetbillname", "sourcequeryfield", "targetqueryfield");

        // Both lookups send their F7 selection to beforeF7Select on this instance, so a new lookup
        // field must be registered here and also handled in that switch.
        BasedataEdit targetBillApp = this.getControl("targetbillapp");
        targetBillApp.addBeforeF7SelectListener(this);
        BasedataEdit targetBill = this.getControl("targetbillname");
        targetBill.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (EmptyUtil.isNoEmpty(customParams)){
            getModel().setValue("sourcebillapp", customParams.get("sourcebillapp"));
            getModel().setValue("sourcebillname", customParams.get("sourcebillname"));
            getModel().setValue("targetbillapp", customParams.get("targetbillapp"));
            getModel().setValue("targetbillname", customParams.get("targetbillname"));
            getModel().setValue("queryrule", customParams.get("queryrule"));
            getModel().setValue("sourcequeryfield", customParams.get("sourcequeryfield"));
            getModel().setValue("targetqueryfield", customParams.get("targetqueryfield"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //设置源单字段
        DynamicObject sourceBill = (DynamicObject)this.getModel().getValue("sourcebillname");
        // An empty source leaves the source combo with no items; only a notification is shown and
        // binding carries on.
        if (EmptyUtil.isEmpty(sourceBill)){
            this.getView().showErrorNotification(ResManager.loadKDString("源单为空。", "ReceiptQueryLinkEdit_0", "tmc-bei-formplugin", new Object[0]));
        }else {
            this.setBillComboValue("sourcequeryfield", sourceBill.getString("number"));
        }
        this.getView().setEnable(Boolean.FALSE, "sourcebillapp", "sourcebillname");
        // 可手动选择的情况
        boolean isTail = (Boolean) this.getView().getFormShowParameter().getCustomParam("isTail");
        if (!isTail) {
            this.getView().setEnable(Boolean.FALSE, "targetbillapp", "targetbillname");
        }

        // queryRule holds the value read before the default is written, so for an empty rule the
        // visibility check below sees an empty value and hides the query fields, which is also the
        // result "botp" would give.
        String queryRule = (String)this.getModel().getValue("queryrule");
        if (EmptyUtil.isEmpty(queryRule)){
            this.getModel().setValue("queryrule", "botp");
            this.getView().updateView("queryrule");
        }

        //设置目标单字段
        DynamicObject targetBill = (DynamicObject)this.getModel().getValue("targetbillname");
        if (EmptyUtil.isEmpty(targetBill)){
            this.getModel().setValue("targetqueryfield",null);
        }else {
            this.setBillComboValue("targetqueryfield", targetBill.getString("number"));
        }

        // The source and target query-field combos are shown only for the "relation" rule; "botp"
        // and any other value hide them.
        this.getView().setVisible("relation".equals(queryRule), "sourcequeryfield", "targetqueryfield");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        switch (property){
            case "queryrule":
                String queryRule = (String)this.getModel().getValue("queryrule");
                this.getView().setVisible("relation".equals(queryRule), "sourcequeryfield", "targetqueryfield");
                break;
            case "targetbillapp":
                // Changing the target app clears the target bill, because the chosen bill may
                // belong to the old app.
                this.getModel().setValue("targetbillname",null);
                break;
            case "targetbillname":
                DynamicObject targetBill = (DynamicObject)this.getModel().getValue("targetbillname");
                if (EmptyUtil.isEmpty(targetBill)){
                    this.getModel().setValue("targetqueryfield",null);
                }else {
                    this.getModel().setValue("targetqueryfield",null);
                    this.setBillComboValue("targetqueryfield", targetBill.getString("number"));
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        switch (key){
            case "targetbillname":
                // The target bill lookup needs the target app first; without it the lookup is
                // cancelled rather than showing unfiltered bills.
                if (!TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "targetbillapp")) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 过滤应用 单据类型的
                QFilter qFilter = new QFilter("bizappid", "=", ((DynamicObject)getModel().getValue("targetbillapp")).getPkValue());
                // Only bill-model forms of the chosen app are listed, and when a source bill is
                // set it is excluded by number so a bill cannot be linked to itself.
                qFilter.and("modeltype", "=", "BillFormModel");
                DynamicObject sourceBill = (DynamicObject)getModel().getValue("sourcebillname");
                if (EmptyUtil.isNoEmpty(sourceBill)){
                    qFilter.and("number", "!=", sourceBill.getString("number"));
                }
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "targetbillapp":
                // The app lookup also lists apps that are not deployed, by setting onlydeployed to
                // false.
                showParameter.getCustomParams().put("onlydeployed",Boolean.FALSE);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation, "ok" included, is cancelled while the source app or source bill is
        // empty.
        if (!TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "sourcebillapp", "sourcebillname")) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("ok".equals(operateKey)){
            Map<String, Object> returnData = new HashMap<>(16);
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Map<String, Object> initData = (Map<String, Object>)formShowParameter.getCustomParams().get("initdata");
            // When the caller passed initdata, its index is sent back unchanged; without initdata
            // the returned map has no index key.
            if (EmptyUtil.isNoEmpty(initData)){
                returnData.put("index", initData.get("index"));
            }
            returnData.put("sourcebillapp", getModel().getValue("sourcebillapp"));
            returnData.put("sourcebillname", getModel().getValue("sourcebillname"));
            returnData.put("targetbillapp", getModel().getValue("targetbillapp"));
            returnData.put("targetbillname", getModel().getValue("targetbillname"));
            returnData.put("queryrule", getModel().getValue("queryrule"));
            returnData.put("sourcequeryfield", getModel().getValue("sourcequeryfield"));
            returnData.put("targetqueryfield", getModel().getValue("targetqueryfield"));
            // Model values go back exactly as stored, so bill fields are DynamicObjects and query
            // fields are combo value strings such as a header field name or "entryName.fieldName".
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 维护单据类型下拉框值
     *
     * @param property    目标字段
     * @param entityName  单据类型
     */
    private void setBillComboValue(String property, String entityName) {
        ComboEdit comboEdit = this.getControl(property);
        List<ComboItem> comboList = new ArrayList<>(32);
        // Metadata is looked up by bill number; if none is found, the bill field matching the
        // combo's prefix is cleared instead, for example "targetqueryfield" clears
        // "targetbillname" and "sourcequeryfield" clears "sourcebillname".
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (EmptyUtil.isEmpty(mainEntityType)){
            this.getModel().setValue(property.startsWith("target")?"targetbillname":"sourcebillname", null);
            return;
        }
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        // Each header property becomes an item whose value is its name; properties without a
        // display name are skipped, except "id", which is kept with the caption "id".
        for (IDataEntityProperty entityProperty : mainEntityType.getProperties()) {
            LocaleString displayName = entityProperty.getDisplayName();
            String propertyName = entityProperty.getName();
            //判断表单字段 id 需要手动加入
            boolean idProperty = "id".equals(propertyName);
            if (displayName == null && !idProperty){
                continue;
            }
            // An entry expands into one item per entry field, with value "entry.field" and caption
            // "entryCaption.fieldCaption"; the link tables billhead_lk and entrys_lk are left out,
            // and entry fields without a caption are skipped.
            if (entityProperty instanceof EntryProp) {
                if ("billhead_lk".equals(propertyName)) {
                    continue;
                }
                // allEntities is keyed by entry name, so every EntryProp other than billhead_lk is
                // expected to be found there.
                DataEntityPropertyCollection entryProperties = allEntities.get(propertyName)
                        .getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if ("entrys_lk".equals(entryProperty.getName())){
                        continue;
                    }
                    LocaleString entryDisplayName = entryProperty.getDisplayName();
                    if (entryDisplayName == null) {
                        continue;
                    }
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(displayName + "." + entryDisplayName));
                    comboItem.setValue(propertyName + "." + entryProperty.getName());
                    comboList.add(comboItem);
                }
                // The entry itself gets no item of its own, only its fields do.
                continue;
            }
            ComboItem comboItem = new ComboItem();
            if (idProperty){
                displayName = new LocaleString("id");
            }
            comboItem.setCaption(displayName);
            comboItem.setValue(propertyName);
            comboList.add(comboItem);
        }
        // The new items replace the control's list; this method does not touch the model value, so
        // an earlier selection is kept as it was.
        comboEdit.setComboItems(comboList);
    }
}
