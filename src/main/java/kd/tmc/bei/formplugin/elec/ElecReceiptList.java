/*
 * Adds behaviour to the electronic receipt list: opening the receipt under the cursor, opening a
 * modal sync form after a successful sync, presetting common filters from custom parameters, and
 * downloading receipt files. A download splits the selected rows into files on the attachment file
 * service (blank fileserverurl) and files in the image system (keyed by fileserverurl). Both
 * groups go into one map under the fileUrl and fpyFileId keys. When some rows have no file, a
 * confirmation is shown and the map is parked in the page cache as JSON until confirmCallBack
 * reads it back. Otherwise downloadFile runs at once and reports success and failure counts.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.bei.common.helper.FileUploadHelper;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 电子回单列表
 */
public class ElecReceiptList extends AbstractTmcBillBaseList {
    private static final Log logger = LogFactory.getLog(ElecReceiptList.class);
    /**
     * 下载回单文件确认框
     */
    private static final String CONFIRM_DOWNLOAD_RECEIPTFILE = "CONFIRM_DOWNLOAD_RECEIPTFILE";
    /**
     * 下载回单文件名称
     */
    private static final String CONFIRM_DOWNLOAD_FILENAME = "confirm_download_filename";
    /**
     * 回单文件路径
     */
    private static final String FILE_URL = "fileUrl";


    /**
     * 影像系统回单文件ID
     */
    private static final String FPY_FILE_ID = "fpyFileId";
    /**
     * For the viewreceipt operation, only the row under the cursor is opened, not the whole
     * selection. Its primary key is passed to ViewReceiptService as a one-element array.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("viewreceipt".equals(key)) {
            BillList list = this.getView().getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            List<Object> pkList = new ArrayList();
            pkList.add(currentSelectedRowInfo.getPrimaryKeyValue());
            ViewReceiptService service = new ViewReceiptService();
            service.openReceiptById(this.getView(), pkList.toArray());
        }
    }

    /**
     * Runs after the operation. synelecreceipt opens the sync form only when an operation result
     * exists and reports success. downloadreceiptfile always starts the download flow, whatever
     * the result. Other keys are ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "synelecreceipt":
                if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
                    return;
                }

                this.syncTrans();
                break;
            case "downloadreceiptfile":
                this.downloadReceiptFile();
                break;
            default:
                break;
        }
    }

    /**
     * Opens bei_synelecreceipt as a modal form, with this plugin as the close callback under the
     * same id, so its closing can be told apart from other forms.
     */
    private void syncTrans() {
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("bei_synelecreceipt");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        showForm.setCloseCallBack(new CloseCallBack(this, "bei_synelecreceipt"));
        this.getView().showForm(showForm);
    }

    /**
     * The account-manager transfer filter setup is applied on every call. Presetting filters from
     * the custom parameters accountbank.id, company.id and bizdate happens only for a non-lookup
     * list, and only once per page.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        AccountBankHelper.filterContainerInitForAccountManagerTransfer(listShowParameter, args.getCommonFilterColumns(), this.getPageCache());
        boolean lookUp = listShowParameter.isLookUp();
        if (lookUp) {
            return;
        }
        // The isElecPageOpen flag is written straight after this check. Later re-initialisations
        // of the filter container therefore keep whatever the user has changed instead of
        // restoring the defaults.
        if (this.getPageCache().get("isElecPageOpen") != null ) {
            return;
        }
        this.getPageCache().put("isElecPageOpen", "true");
        String accountBankId = (String)listShowParameter.getCustomParam("accountbank.id");
        String companyId = (String)listShowParameter.getCustomParam("company.id");
        String bizDate = (String)listShowParameter.getCustomParam("bizdate");
        // Each common filter column is matched by field name; a parameter that was not passed
        // leaves its filter untouched.
        Iterator filterColumnIterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while(filterColumnIterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn)filterColumnIterator.next();
            CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilter.getFieldName();
            switch (fieldName){
                case "company.name":
                    if (companyId != null) {
                        commonFilter.setDefaultValue(companyId);
                    }
                    break;
                // The account default is set only when the id loads a bd_accountbanks record. Its
                // combo options are replaced by the accounts of the passed company, or by all
                // accounts when company.id is empty.
                case "accountbank.bankaccountnumber":
                    if (!EmptyUtil.isEmpty(accountBankId)) {
                        DynamicObject accountBankDO = TmcDataServiceHelper.loadSingle(accountBankId, "bd_accountbanks");
                        if (accountBankDO != null) {
                            commonFilter.setComboItems(this.initAcctItemsList(companyId));
                            commonFilter.setDefaultValue(accountBankId);
                        }
                    }
                    break;
                // Both ends of the date range get the same bizdate, so the range covers just that
                // one day.
                case "bizdate":
                    if (bizDate != null){
                        commonFilter.setDefaultValues(new Object[]{bizDate, bizDate});
                    }
                    break;
            }

        }
    }

    /**
     * Builds one combo item per bd_accountbanks row, with the bank account number as caption and
     * the id string as value. A non-empty company id is parsed with Long.valueOf, so a non-numeric
     * id throws NumberFormatException. When no rows match, the result is an empty list.
     */
    protected List<ComboItem> initAcctItemsList(String companyid) {
        String selectProperties = "id,name,number,defaultcurrency,bankaccountnumber,currency,bank";
        List<QFilter> qfilters = new ArrayList(10);
        if (StringUtils.isNotEmpty(companyid)) {
            qfilters.add(new QFilter("company.id", "=", Long.valueOf(companyid)));
        }

        DynamicObjectCollection accountbankDO = QueryServiceHelper.query("bd_accountbanks", selectProperties, qfilters.toArray(new QFilter[0]));
        List<ComboItem> acctItems = new ArrayList(10);
        if (accountbankDO != null && !accountbankDO.isEmpty()) {
            Iterator accountIterator = accountbankDO.iterator();

            while(accountIterator.hasNext()) {
                DynamicObject cashAcct = (DynamicObject)accountIterator.next();
                if (cashAcct != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(cashAcct.getString("bankaccountnumber")));
                    item.setValue(cashAcct.getString("id"));
                    // An item that is already in the list is skipped; List.contains decides this
                    // through ComboItem.equals.
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            }
        }

        return acctItems;
    }

    /**
     * 下载回单文件：存在无回单文件的单据时先提示
     */
    private void downloadReceiptFile() {
        BillList billList = this.getControl("billlistap");
        Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
        // 获取所有的选中的回单对象
        DynamicObjectCollection fileReceiptColl = QueryServiceHelper.query(billList.getBillFormId(), "id,billno,fileflag,uploadfilename,fileserverurl", new QFilter[]{new QFilter("id", "in", pkValues)});
        int selectSize = pkValues.length;
        // 获取有文件的回单
        List<String> fileBillList = fileReceiptColl.stream().filter(e -> e.getBoolean("fileflag") && StringUtils.isNotBlank(e.getString("uploadfilename")) && StringUtils.isBlank(e.getString("fileserverurl"))).map(e -> e.getString("uploadfilename")).collect(Collectors.toList());
        // Rows with fileflag set and a non-blank upload file name are split by fileserverurl.
        // Blank goes to the file-service list above; non-blank goes into this map, keyed by
        // fileserverurl with the upload file name as value. For example, row A with no url and row
        // B with url u1 give the list [A's name] and the map {u1: B's name}.
        Map<String,String> imageBillMap = fileReceiptColl.stream().filter(e -> e.getBoolean("fileflag") && StringUtils.isNotBlank(e.getString("uploadfilename")) && StringUtils.isNotBlank(e.getString("fileserverurl"))).collect(Collectors.toMap(e -> e.getString("fileserverurl"), e -> e.getString("uploadfilename")));
        // Both groups travel together in this map, which is either passed straight to downloadFile
        // or serialised into the page cache.
        Map<String, Object> fileUrlMap = new HashMap(4);
        fileUrlMap.put(FILE_URL, fileBillList);
        fileUrlMap.put(FPY_FILE_ID, imageBillMap);
        // 获取没文件的回单
        List<String> noFileBillList = fileReceiptColl.stream().filter(e -> !e.getBoolean("fileflag") || !StringUtils.isNotBlank(e.getString("uploadfilename"))).map(e -> e.getString("billno")).collect(Collectors.toList());
        // A row counts as having no file when fileflag is false or its upload file name is blank,
        // even if it has a fileserverurl; each such row contributes its bill number to the message
        // details.
        int noFileSize = noFileBillList.size();
        // 没有回单文件
        if (noFileSize > 0) {
            // 有回单文件
            int fileSize = fileBillList.size() + imageBillMap.size();
            // 弹窗提示，得到单据编号列表
            List<String> detailList = new ArrayList<>(noFileBillList.size());
            String detail;
            for (String noFileBill: noFileBillList) {
                detail = String.format(ResManager.loadKDString("单据编号%1$s 无银行回单文件可下载。", "ElecReceiptList_3", "tmc-bei-formplugin", new Object[0]), noFileBill);
                detailList.add(detail);
            }
            // The details hold one line per bill without a file, joined with CRLF.
            String detailMsg = String.join("\r\n", detailList);
            // With nothing downloadable, only an information message is shown and nothing is
            // cached. Otherwise the user is asked whether to continue. For example, 5 selected, 3
            // with files and 2 without shows 5, 3 and 2, and the 3 downloads wait for Yes.
            if (fileSize == 0) {
                String title = ResManager.loadKDString("选择电子回单笔数：%1$s，其中可下载银行回单文件的笔数：%2$s，无银行回单文件的笔数：%3$s。", "ElecReceiptList_4", "tmc-bei-formplugin", new Object[]{selectSize, fileSize, noFileSize});
                getView().showMessage(title, detailMsg, MessageTypes.Default);
            } else {
                String title = ResManager.loadKDString("共选择%1$s笔电子回单数据，其中%2$s笔可下载银行回单文件，%3$s笔无银行回单文件，是否继续？", "ElecReceiptList_2", "tmc-bei-formplugin", new Object[]{selectSize, fileSize, noFileSize});
                // The map is cached right after the confirmation is shown. The answer arrives in a
                // later request, so confirmCallBack can reach the map only through the page cache.
                getView().showConfirm(title, detailMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DOWNLOAD_RECEIPTFILE, this));
                // 缓存待下载的文件信息
                getPageCache().put(CONFIRM_DOWNLOAD_FILENAME, JSON.toJSONString(fileUrlMap));
            }
        } else {
            // 全部回单都有文件
            this.downloadFile(fileUrlMap);
        }

    }

    /**
     * Runs the pending download only for the download confirmation answered Yes, and only when a
     * cached map exists. The entry is removed after downloadFile, so a second Yes finds nothing to
     * replay. On No the entry stays until the next confirmation overwrites it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (CONFIRM_DOWNLOAD_RECEIPTFILE.equals(callBackId) && MessageBoxResult.Yes == res) {
            String downloadFileNameStr = getPageCache().get(CONFIRM_DOWNLOAD_FILENAME);
            if (EmptyUtil.isNoEmpty(downloadFileNameStr)) {
                // fastjson rebuilds generic collections from the JSON: fileUrl comes back as a
                // JSONArray and fpyFileId as a JSONObject. Both implement List and Map, which lets
                // downloadFile cast them.
                Map<String, Object> fileUrlMap = JSON.parseObject(downloadFileNameStr, Map.class);
                this.downloadFile(fileUrlMap);
                getPageCache().remove(CONFIRM_DOWNLOAD_FILENAME);
            }
        }
    }

    /**
     * 判断后下载文件
     */
    private void downloadFile(Map<String, Object> fileUrlMap) {
        // 下载传统回单
        List<String> fileUrlList = (List<String>) fileUrlMap.get(FILE_URL);
        // successCount counts every download triggered from either source. Only missing
        // attachment-service files count as failures, each recorded as a message naming its
        // resolved path.
        int successCount = 0;
        List<String> fileNotExistUrlList = new ArrayList<>(10);
        if (!EmptyUtil.isEmpty(fileUrlList)) {
            for (String fileUrl : fileUrlList) {
                // Each stored name is resolved to its real upload path, checked for existence on
                // the attachment file service, and only then handed to the view as a download URL.
                String realPath = ReceiptPrintHelper.getRealUploadUrl(fileUrl);
                String downloadUrl = UrlService.getAttachmentDownloadUrl(realPath);
                // 判断文件是否存在
                FileService fs = FileServiceFactory.getAttachmentFileService();
                boolean fileExists = fs._existsNopm(realPath);
                if (fileExists) {
                    this.getView().download(downloadUrl);
                    successCount++;
                } else {
                    String fileNotExistMsg = ResManager.loadKDString("文件路径：%s，回单文件不存在，请检查回单文件名。", "ElecReceiptList_5", "tmc-bei-formplugin", new Object[]{realPath});
                    fileNotExistUrlList.add(fileNotExistMsg);
                }
            }
        }
        // 处理影像系统回单
        Map<String, String> fpyFileIdMap = (Map<String, String>) fileUrlMap.get(FPY_FILE_ID);
        // Image-system receipts are fetched using the configuration row whose enable field is A,
        // together with the current user's phone. Each one is converted to PDF bytes in a list of
        // its own, uploaded through FileUploadHelper and downloaded from the returned URL.
        if (fpyFileIdMap != null && !fpyFileIdMap.isEmpty()) {
            Long userId = RequestContext.get().getCurrUserId();
            DynamicObject userObj = QueryServiceHelper.queryOne("bos_user", "id,phone", new QFilter("id", "=", userId).toArray());
            DynamicObject configObj = QueryServiceHelper.queryOne("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter("enable", "=", "A").toArray());
            for (Map.Entry<String, String> fpyFile: fpyFileIdMap.entrySet()) {
                List<byte[]> pdfByteList = new ArrayList<>(2);
                InputStream image = ScanServiceImpl.getImage(configObj.getString("clientid"),
                        configObj.getString("clientsecret"),
                        configObj.getString("imageurl"),
                        userObj.getString("phone"),
                        fpyFile.getKey());
                ReceiptPrintHelper.imageConvertPdf("", pdfByteList, image );

                // The extension is swapped by replacing the last dot-separated segment with pdf,
                // so scan.v1.jpg becomes scan.v1.pdf. A name without a dot becomes just pdf.
                String[] fpyFileNameArr = fpyFile.getValue().split("\\.");
                // 转pdf需要更换文件名
                fpyFileNameArr[fpyFileNameArr.length - 1] = "pdf";
                String pdfFileName = String.join(".", fpyFileNameArr);
                // 上传文件到回单文件服务器
                String pdfUploadUrl = FileUploadHelper.upload(pdfFileName, pdfByteList.get(0), "receipt", true);
                String downloadUrl = UrlService.getAttachmentDownloadUrl(pdfUploadUrl);
                this.getView().download(downloadUrl);
                successCount++;
            }
        }
        // The summary is always shown, even when nothing was downloaded. For example, 3 existing
        // files and 1 missing one give success 3 and failure 1, with one detail line.
        String detailMsg = String.join("\r\n", fileNotExistUrlList);
        String title = ResManager.loadKDString("回单文件下载成功%1$s笔，失败%2$s笔。", "ElecReceiptList_6", "tmc-bei-formplugin", new Object[]{successCount, fileNotExistUrlList.size()});
        this.getView().showMessage(title, detailMsg, MessageTypes.Default);
    }
}
