/*
 * Drives a two-step wizard for fast scan recognition. The first step collects the owning bank
 * accounts and organisations that serve as recognition hints. The next button moves the stepstatus
 * field to the scan step and loads the image system's scan page into an iframe. A change to
 * stepstatus switches the wizard and tab through propertyChanged. Both hint pickers are limited to
 * the current user's authorized bank organisations and reject selections of more than 30 entries.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 快速扫描识别界面插件
 *
 */
public class FastScanEdit extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(FastScanEdit.class);
    /**
     * Model field holding the current wizard step as 1 or 2; propertyChanged reacts to its
     * changes.
     */
    public static final String STEPSTATUS = "stepstatus";
    // 向导第一步（辅助识别设置）
    public static final int STEP_ASSIST = 1;
    // 向导第二步（前去识别）
    public static final int STEP_SCAN = 2;

    private static final String BTN_NEXT = "btn_next";
    /**
     * Multi-select base-data fields; setScanUrl reads each entry's fbasedataid object from them.
     */
    public static final String OCR_ACCT = "ocracct";
    public static final String OCR_ORG = "ocrorg";

    /**
     * Registers the next button and attaches the F7 listeners for both hint fields whenever
     * listeners are registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_NEXT});
        ocrAcctF7Init();
        ocrOrgF7Init();
    }

    /**
     * Only stepstatus is handled here; changes to any other property are left to the parent.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name){
            case STEPSTATUS:
                setViewByStep();
        }
    }

    /**
     * The next button sets stepstatus to the scan step and then asks the image system for the scan
     * URL, which is loaded into the iframe.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            this.getModel().setValue(STEPSTATUS, STEP_SCAN);
            setScanUrl();
        }
    }

    /**
     * 根据当前步骤切换当前界面
     */
    private void setViewByStep() {
        // Wizard steps count from zero while stepstatus counts from one, so step 2 becomes
        // currentStep 1. The scan tab is activated whatever the step value is.
        Wizard wizard = this.getControl("wizardap");
        int step = Integer.parseInt(this.getModel().getValue(STEPSTATUS).toString());
        Map<String, Object> currentStepMap = Collections.singletonMap("currentStep", step - 1);
        wizard.setWizardCurrentStep(currentStepMap);
        Tab tabap = this.getControl("tabap");
        tabap.activeTab("tabscan");
    }

    /**
     * Loads the scan page only when a configuration row with enable equal to A exists. Otherwise a
     * tip asks for the data to be maintained and the iframe is left unchanged. The first
     * configuration row, the current user's phone and the joined hints go to the scan service.
     */
    private void setScanUrl() {
        // 调用影像系统获取扫描地址
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection userObj = QueryServiceHelper.query("bos_user", "id,phone", new QFilter("id", "=", userId).toArray());
        DynamicObjectCollection configObj = QueryServiceHelper.query("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter[]{new QFilter("enable", "=", "A")});
        if (EmptyUtil.isEmpty(configObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("影像系统配置基础资料不可用，请先维护该数据。", "ElecReceiptFileList_1", "tmc-bei-formplugin", new Object[0]));
        } else {
            // 获取归属账号
            DynamicObjectCollection ocrAcct = this.getModel().getDataEntity().getDynamicObjectCollection(OCR_ACCT);
            // 获取归属组织
            DynamicObjectCollection ocrOrg = this.getModel().getDataEntity().getDynamicObjectCollection(OCR_ORG);
            // Hints are joined with commas, so accounts 6222 and 6228 give "6222,6228". An empty
            // selection sends an empty string.
            String ocrAcctNum = EmptyUtil.isEmpty(ocrAcct) ? "" : ocrAcct.stream().map(acct -> acct.getDynamicObject("fbasedataid").getString("bankaccountnumber")).collect(Collectors.joining(","));
            String ocrOrgName = EmptyUtil.isEmpty(ocrOrg) ? "" : ocrOrg.stream().map(org -> org.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.joining(","));

            logger.info("getScanUrl ocrAcctNum: " + ocrAcctNum + ", ocrOrgName: " + ocrOrgName );
            String scanUrl = ScanSystemFactory.getScanService()
                    .getScanSystem(configObj.get(0).getString("clientid"),
                            configObj.get(0).getString("clientsecret"),
                            configObj.get(0).getString("imageurl"),
                            userObj.get(0).getString("phone"),
                            ocrAcctNum,
                            ocrOrgName);
            IFrame iframe = this.getView().getControl("iframeap");
            iframe.setSrc(scanUrl);
        }
    }

    /**
     * Before the picker opens, its list is filtered to accounts of the organisations the user is
     * authorized for in this app and entity. After selection, picking more than 30 rows clears the
     * whole field and shows a tip, so 31 picks leave nothing selected.
     */
    private void ocrAcctF7Init() {
        BasedataEdit ocrAcctF7 = this.getControl(OCR_ACCT);
        ocrAcctF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 获得授权的组织范围
            List<Long> authorizedBankOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), TmcAppEnum.BEI.getValue(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            QFilter qFilter = AccountBankHelper.getAccountBankFilterByOrg(authorizedBankOrgIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        ocrAcctF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            ListSelectedRowCollection selectedRows = afterF7SelectEvent.getListSelectedRowCollection();
            if (selectedRows.size() > 30) {
                this.getView().showTipNotification(ResManager.loadKDString("最多选择30个归属账号辅助识别，请重新选择。", "ElecImageUploadEdit_18", "tmc-bei-formplugin", new Object[0]));
                this.getModel().setValue(OCR_ACCT, null);
            }
        });
    }

    /**
     * Follows the same pattern for organisations. The list filter, however, is a plain id-in
     * filter on the authorized organisation ids rather than an account filter.
     */
    private void ocrOrgF7Init() {
        BasedataEdit ocrOrgF7 = this.getControl(OCR_ORG);
        ocrOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 获得授权的组织范围
            List<Long> authorizedBankOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), TmcAppEnum.BEI.getValue(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", authorizedBankOrgIds));
        });
        ocrOrgF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            ListSelectedRowCollection selectedRows = afterF7SelectEvent.getListSelectedRowCollection();
            if (selectedRows.size() > 30) {
                this.getView().showTipNotification(ResManager.loadKDString("最多选择30个归属组织辅助识别，请重新选择。", "ElecImageUploadEdit_19", "tmc-bei-formplugin", new Object[0]));
                this.getModel().setValue(OCR_ORG, null);
            }
        });
    }
}
