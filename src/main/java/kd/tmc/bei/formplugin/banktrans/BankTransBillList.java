/*
 * Drives the bank transfer bill list, which opens either the up bill or the down bill entity, as
 * the inline comment on billFormId says. It uses custom parameters from the caller to hide the
 * toolbar and filter area and to drop the createtime filter default. It always opens bills
 * read-only and turns transbillno into a link to the matching fca transfer bill. After list
 * operations it refreshes the list and shows success notices, or opens a status-update form for
 * updatestatpush.
 */
package kd.tmc.bei.formplugin.banktrans;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.tmc.bei.common.convert.BankTransUpdateStatPushConverter;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.bei.common.resource.BankPayResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class BankTransBillList extends AbstractTmcBillBaseList {

    private static Log logger = LogFactory.getLog(BankTransBillList.class);

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        // Only the exact, case-sensitive value "no" hides them; a missing parameter leaves both
        // the filter area and the toolbar visible.
        if (null != isshowtoolbarap && isshowtoolbarap.equals("no")) {
            getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            getView().setVisible(Boolean.FALSE, new String[]{"toolbarap"});
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String source = (String) listShowParameter.getCustomParam("source");
        if ("fca_transupbill".equals(source) || "fca_transdownbill".equals(source)) {
            // 从fca_transupbill或fca_transdownbill打开时，清空创建时间的默认值
            FilterColumn createTimeColumn = args.getFilterColumn("createtime");
            createTimeColumn.setDefaultValue(null);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Forces view status on every bill the list opens, whatever operation opened it, so the
        // list never opens a bill for editing.
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    /**
     * 将transbillno列设为超链接
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (int i = 0; i < listColumns.size(); i++) {
            IListColumn listcolumn = listColumns.get(i);
            String key = listcolumn.getListFieldKey();
            if ("transbillno".equals(key)) {
                listcolumn.setHyperlink(true);
            }
        }
    }

    /**
     * transbillno列超链接处理，打开来源单据
     *
     * @param args 参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        String fieldName = hyperEvt.getFieldName();
        if ("transbillno".equals(fieldName)) {
            // Cancelling stops the default hyperlink handling, so only the fca source bill opens
            // and not the transfer bill itself.
            args.setCancel(true);
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            String entityName = listShowParameter.getBillFormId();// bei_banktransupbill 或 bei_banktransdownbill
            BillList billList = this.getControl("billlistap");
            Long id = (Long) billList.getFocusRowPkId();
            // A null or zero key means no focused row, and nothing is opened.
            if (null != id && 0 != id) {
                DynamicObject bankTransBill = TmcDataServiceHelper.loadSingle(id, entityName);
                BillShowParameter bsp = new BillShowParameter();
                // Any entity other than bei_banktransupbill maps to fca_transdownbill.
                bsp.setFormId("bei_banktransupbill".equals(entityName) ? "fca_transupbill" : "fca_transdownbill");
                // The source bill's key comes from the transfer bill's sourcebillid field, so the
                // transfer bill is loaded first just to read it.
                bsp.setPkId(bankTransBill.getLong("sourcebillid"));
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 设置打开页面
                bsp.setBillStatus(BillOperationStatus.VIEW);
                this.getView().showForm(bsp);
            }
        }
    }


    /**
     * 操作完成后刷新列表并提示结果
     *
     * @param afterDoOperationEventArgs 操作参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String opKey = source.getOperateKey();
        // Default text that the operation cases below may replace. It is shown only when
        // showSuccess stays true and the operation succeeded.
        String successMessage = ResManager.loadKDString("操作成功", "BankTransBillList_2", "tmc-bei-formplugin");
        boolean showSuccess = true;
        // bitback, syncstatus and commitbe refresh the list whatever the result; repay,
        // updatestatpush and any other key show no success notice.
        switch (opKey) {
            case "bitback":
                successMessage = new BankPayResource().getBitbackSuccessMsg();
                ((ListView) this.getView()).refresh();
                break;
            case "syncstatus": // 同步银企状态
                successMessage = new BankPayResource().getSyncbestatusSuccessMsg();
                ((ListView) this.getView()).refresh();
                break;
            case "commitbe": // 提交银企
                successMessage = ResManager.loadKDString("提交银企成功。", "BankPayingBillList_3", "tmc-bei-formplugin");
                ((ListView) this.getView()).refresh();
                break;
            case "repay": // 重新支付
                showSuccess = false;
                break;
            case "updatestatpush":
                showSuccess = false;
                // Only successfully processed keys go to the template edit form; when none
                // succeeded, nothing opens.
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    BillList billList = this.getControl("billlistap");
                    String entityName = billList.getEntityId();
                    BankTransUpdateStatPushConverter bankBillPushConverter = new BankTransUpdateStatPushConverter(entityName);
                    PayStateUpdateHelper.showTemplateEditForm(this.getView(), successPkIds, entityName, bankBillPushConverter);
                }
                break;
            default:
                showSuccess = false;
                break;
        }
        // Success also needs a non-null result that reports success; a failed operation shows
        // nothing here.
        if (operationResult != null) {
            boolean isSuccess = operationResult.isSuccess();
            if (isSuccess && showSuccess) {
                this.getView().showSuccessNotification(successMessage, 2000);
            }
        }
    }
}
