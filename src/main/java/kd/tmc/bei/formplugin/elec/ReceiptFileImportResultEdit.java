/*
 * Shows an imported electronic receipt file next to editable receipt fields, then hands the edited
 * values back to the form that opened it. The opener's custom parameters supply both the file URL
 * and the field values. On bind, receiptImageInit previews the file and receiptInfoInit fills the
 * fields. PDF and OFD files preview in the iframe, and jpg, jpeg and png files preview in the
 * image control. Reset re-reads the parameters. OK returns the row index and either every field
 * value or just a "not changed" flag, then closes the view.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.utils.HttpClientUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.enums.LendingDirectionEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.http.client.methods.HttpGet;

/**
 *
 * 电子回单文件导入结果界面
 *
 */
public class ReceiptFileImportResultEdit extends AbstractBillPlugIn {

    /**
     * Control keys. After a successful preview, exactly one of IFRAMEAP (PDF/OFD) and IMAGEAP
     * (pictures) is made visible.
     */
    private static final String BTN_RESET = "btnreset";
    private static final String BTN_OK = "btnok";
    private static final String IFRAMEAP = "iframeap";
    private static final String IMAGEAP = "imageap";
    private static final Log logger = LogFactory.getLog(ReceiptFileImportResultEdit.class);

    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
    	this.addClickListeners(new String[]{BTN_OK, BTN_RESET});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The iframe starts hidden and is shown only on the PDF/OFD branch, so an empty URL or an
        // unmatched extension leaves no blank frame.
        this.getView().setVisible(false, new String[] {IFRAMEAP});
        //回单图片初始化
        this.receiptImageInit();
        //回单信息初始化
        this.receiptInfoInit();
    }

    @Override
    public void click(EventObject evt) {
    	super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Reset reloads the opener's values over any edits. receiptInfoInit restores the dirty
        // flag it found on entry, so after edits followed by reset, OK still reports dataChanged
        // true and sends the reloaded values.
        if(BTN_RESET.equals(key)) {
            // 重置
            this.receiptInfoInit();
        }else if(BTN_OK.equals(key)) {
            Map<String, Object> paramMap = new HashMap<>(16);
            // The row index is echoed back unchanged so the parent can tell which of its rows this
            // result belongs to.
            paramMap.put("rowIdx", this.getView().getFormShowParameter().getCustomParam("rowIdx"));
            // Field values go back only when the model is dirty. Otherwise the parent gets just
            // dataChanged=false and can keep its own values.
            if (this.getModel().getDataChanged()) {
            	paramMap.put("dataChanged", true);
            	paramMap.put("creditdebitflag", this.getModel().getValue("creditdebitflag"));
                paramMap.put("bizdate", this.getModel().getValue("bizdate"));
                paramMap.put("amount", this.getModel().getValue("amount"));
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                // Currency is returned as a name. receiptInfoInit's lookup accepts a name only for
                // currencies flagged issystem, and a number for any currency.
                paramMap.put("currency", currency == null ? null : currency.getString("name"));
                paramMap.put("accno", this.getModel().getValue("accno"));
                paramMap.put("accname", this.getModel().getValue("accname"));
                paramMap.put("bankname", this.getModel().getValue("bankname"));
                paramMap.put("recno", this.getModel().getValue("recno"));
                paramMap.put("recname", this.getModel().getValue("recname"));
                paramMap.put("recbankname", this.getModel().getValue("recbankname"));
                paramMap.put("detailid", this.getModel().getValue("detailid"));
                paramMap.put("bizrefno", this.getModel().getValue("bizrefno"));
                paramMap.put("use", this.getModel().getValue("use"));
                paramMap.put("description", this.getModel().getValue("description"));
            } else {
            	paramMap.put("dataChanged", false);
            }
            // The map is handed to the parent before the view closes, so it is there when the
            // parent handles the close.
            this.getView().returnDataToParent(paramMap);
            this.getView().close();
        }
    }

    /**
     * 回单图片初始化
     */
    private void receiptImageInit() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fileUrl = (String) formShowParameter.getCustomParam("fileurl");
        // A missing parameter becomes "" so that trim() works and the empty check below reports
        // the error.
        if (fileUrl == null) {
            fileUrl = "";
        }
        // If the helper resolves no path, an error notification is shown and both preview controls
        // stay as they were.
        fileUrl = ReceiptPrintHelper.getRealUploadUrl(fileUrl.trim());
        logger.info("fileUrl: " + fileUrl);
        if (EmptyUtil.isEmpty(fileUrl)) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取电子回单文件路径异常。", "ReceiptFileImportResultEdit_1", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // 图片格式
        Set<String> jpgs = new HashSet<>(4);
        jpgs.add("jpg");
        jpgs.add("jpeg");
        jpgs.add("png");
        try {
            // PDF and OFD are recognised only in all-lower or all-upper case, for example ".pdf"
            // or ".PDF".
            if (fileUrl.endsWith(".pdf") || fileUrl.endsWith(".PDF") || fileUrl.endsWith(".ofd") || fileUrl.endsWith(".OFD")) {
                String previewUrl;
                if (fileUrl.endsWith(".ofd") || fileUrl.endsWith(".OFD")) {
                    // ofd 先转为 pdf 再生成预览地址
                    byte[] bytes = OfdConvertUtil.convertToPdfNew(BeiHelper.getPdfPutStream(fileUrl, "old"));
                    NotePrintService notePrintService = new NotePrintService();
                    LocaleString localeString = new LocaleString("receipt");
                    previewUrl = notePrintService.createPdfUrl(localeString, bytes);
                } else {
                    previewUrl = ReceiptPrintHelper.getFilePreviewUrl(fileUrl);
                }
                IFrame iframeap = this.getControl(IFRAMEAP);
                // For either format, the preview URL may be swapped for the address resolved by
                // transferUrl.
                previewUrl = transferUrl(previewUrl);
                iframeap.setSrc(previewUrl);
                this.getView().setVisible(false, new String[]{IMAGEAP});
                this.getView().setVisible(true, new String[]{IFRAMEAP});
            } else if (jpgs.contains(fileUrl.substring(fileUrl.lastIndexOf(".") + 1).toLowerCase())){
                // 获取文件预览路径
                String imageFullUrl = ReceiptPrintHelper.getFilePreviewUrl(fileUrl);
                Image imageap = this.getControl(IMAGEAP);
                imageap.setUrl(imageFullUrl);
                this.getView().setVisible(true, new String[]{IMAGEAP});
                this.getView().setVisible(false, new String[]{IFRAMEAP});
            }
        } catch (Exception e){
            logger.error("文件预览异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(ResManager.loadKDString("电子回单文件预览异常。",
                    "ReceiptFileImportResultEdit_2", "tmc-bei-formplugin"));
        }
    }

    /**
     * When the preview type is "0", the URL is used as is. Otherwise the URL is requested with the
     * session id appended as access_token, and the JSON "url" field of the reply is used if
     * non-empty. A missing field or any exception falls back to the original URL.
     */
    private String transferUrl(String url) {
        String previewType = ParamUtil.getPreviewType();
        if ("0".equals(previewType)) {
            return url;
        }
        try {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String previewUrl =  url + "&access_token=" + sessionId;
            HttpGet httpGet = new HttpGet(previewUrl);
            Map<String, String> header = new HashMap<>(8);
            // The headers ask for a JSON answer, as from a browser XHR call, and the reply is
            // parsed as JSON right after.
            header.put("Accept", "application/json");
            header.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.93 Safari/537.36");
            header.put("X-Requested-With", "XMLHttpRequest");
            String resultJson = HttpClientUtil.doGet(httpGet, header, "60000");
            final JSONObject result = JSONObject.parseObject(resultJson);
            final String finalUrl = result.getString("url");
            if (StringUtils.isNotEmpty(finalUrl)) {
                return finalUrl;
            }
            return url;
        } catch (Exception e){
            logger.error("获取预览链接异常：" + ExceptionUtils.getExceptionStackTraceMessage(e), e);
            return url;
        }
    }

    /**
     * 回单信息初始化
     */
    private void receiptInfoInit() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The dirty flag is saved here and restored at the end, so filling fields from parameters
        // never leaves the form looking edited by the user.
        boolean dataChanged = this.getModel().getDataChanged();
        // The setValue calls run between beginInit and endInit, and the field panel is refreshed
        // with updateView afterwards.
        model.beginInit();
        this.getModel().setValue("creditdebitflag", formShowParameter.getCustomParam("creditdebitflag"));
        this.getModel().setValue("bizdate", formShowParameter.getCustomParam("bizdate"));
        String currencyCode = (String) formShowParameter.getCustomParam("currency");
        // The currency parameter matches any currency by number, or a system currency by name. For
        // example, "CNY" finds the currency numbered CNY. With no match the field is set to null.
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id",
                new QFilter[]{new QFilter("number", "=", currencyCode).or(new QFilter("name", "=", currencyCode).and("issystem", "=", true))});
        this.getModel().setValue("currency", EmptyUtil.isEmpty(currency) ? null : currency.getLong("id"));
        this.getModel().setValue("amount", formShowParameter.getCustomParam("amount"));
        this.getModel().setValue("accno", formShowParameter.getCustomParam("accno"));
        this.getModel().setValue("accname", formShowParameter.getCustomParam("accname"));
        this.getModel().setValue("bankname", formShowParameter.getCustomParam("bankname"));
        this.getModel().setValue("recno", formShowParameter.getCustomParam("recno"));
        this.getModel().setValue("recname", formShowParameter.getCustomParam("recname"));
        this.getModel().setValue("recbankname", formShowParameter.getCustomParam("recbankname"));
        this.getModel().setValue("detailid", formShowParameter.getCustomParam("detailid"));
        this.getModel().setValue("bizrefno", formShowParameter.getCustomParam("bizrefno"));
        this.getModel().setValue("use", formShowParameter.getCustomParam("use"));
        this.getModel().setValue("description", formShowParameter.getCustomParam("description"));
        model.endInit();
        this.getView().updateView("fieldflexpanelap");

        // The required account follows the original creditdebitflag parameter, not the edited
        // field. When it equals LendingDirectionEnum.OUT's value, accno is required and recno
        // optional; any other value reverses this.
        TextEdit acctField = this.getControl(LendingDirectionEnum.OUT.getValue().equals(formShowParameter.getCustomParam("creditdebitflag")) ? "accno" : "recno");
        acctField.setMustInput(true);
        TextEdit opAcctField = this.getControl(LendingDirectionEnum.OUT.getValue().equals(formShowParameter.getCustomParam("creditdebitflag")) ? "recno" : "accno");
        opAcctField.setMustInput(false);

        this.getModel().setDataChanged(dataChanged);
    }
}
