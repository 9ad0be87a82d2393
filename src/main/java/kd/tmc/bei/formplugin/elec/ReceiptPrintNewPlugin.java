/*
 * Fills the custom print data source "EleReceipt" with one image row per page of an electronic
 * receipt. The receipt is loaded by the id of the printed main row. Its file comes either from a
 * scan service (when fileserverurl is set) or from the uploaded file as PDF, OFD or picture.
 * fillCurrentPath renders pages to PNG through ReceiptPrintHelper.pdfToPng. getCurrentPath uploads
 * each PNG and resolves its real path, which is wrapped in an ImageField row. The protected
 * methods are the lookups a subclass can replace.
 */
package kd.tmc.bei.formplugin.elec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 回单自定义数据接口实现
 */
public class ReceiptPrintNewPlugin extends AbstractPrintPlugin {
    private static final Log logger = LogFactory.getLog(ReceiptPrintNewPlugin.class);
    /**
     * Only the data source with this name gets rows. Other custom sources pass through with
     * nothing added.
     */
    private static final String SOURCE_TAG = "EleReceipt";
    private static final String USERNAME = "username";

    
    /**
     * Loads just the columns the print path reads. loadCustomData rejects an empty result with the
     * receipt URL error.
     */
    protected DynamicObject queryReceipt(Long receiptId){
        return QueryServiceHelper.queryOne("bei_elecreceipt",
                "id, billno, fileflag, username, uploadfilename, fileserverurl, bank",
                new QFilter[]{
                new QFilter("id", "=", receiptId)});
    }

    
    protected String getRealUploadUrl(DynamicObject receipt){
        return ReceiptPrintHelper.getRealUploadUrl(receipt);
    }

    
    /**
     * Reads only bank_cate from the cached financial-institution record of the receipt's bank.
     */
    protected DynamicObject loadFinOrgInfo(Long bankId){
        return TmcDataServiceHelper.loadSingleFromCache(bankId, "bd_finorginfo", "bank_cate");
    }

    
    /**
     * Returns the bank category number, or "" when the record or its category is absent. The value
     * is passed to pdfToPng.
     */
    protected String getBankCateNum(DynamicObject finOrgInfo){
        if (finOrgInfo != null && EmptyUtil.isNoEmpty(finOrgInfo.getDynamicObject("bank_cate"))){
            return finOrgInfo.getDynamicObject("bank_cate").getString("number");
        }
        return "";
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        DataRowSet mainDataRow = dataSource.getMainDataRow();
        // The main row's id field must hold a Long, because it is cast directly.
        Long receiptId = (Long) mainDataRow.getField("id").getValue();
        DynamicObject receipt = queryReceipt(receiptId);

        // The same localized message is used for a missing receipt, a blank upload name and an
        // empty file URL.
        String receiptUrlError = new BeiBizResource().getGetEreceipturlError();
        if (EmptyUtil.isEmpty(receipt)) {
            throw new KDBizException(receiptUrlError);
        }
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        List<String> queryField = dataSource.getQueryField();
        if (SOURCE_TAG.equals(dataSource.getDsName())){
            // Only the first configured field receives images; extra fields are ignored. With no
            // fields, an error is logged and no rows are added.
            if (!queryField.isEmpty()) {
                String pngField = queryField.get(0);
                Boolean fileFlag = receipt.getBoolean("fileflag");
                // A false or null fileflag adds no rows and raises no error.
                if (Boolean.TRUE.equals(fileFlag)) {
                    // The upload name must be non-blank even when fileserverurl is what will
                    // actually be used.
                    String uploadFileName = getRealUploadUrl(receipt);
                    if (StringUtils.isBlank(uploadFileName)){
                        logger.error(receiptUrlError);
                        throw new KDBizException(receiptUrlError);
                    }
                    String fileServerUrl = receipt.getString("fileserverurl");

                    String fileUrl;
                    // A non-empty fileserverurl takes precedence. In every later branch
                    // fileserverurl is empty, so fileUrl equals uploadFileName there.
                    if (!EmptyUtil.isEmpty(fileServerUrl)) {
                        fileUrl = fileServerUrl;
                    } else {
                        fileUrl = uploadFileName;
                    }
                    if (fileUrl.isEmpty()){
                        throw new KDBizException(receiptUrlError);
                    }

                    List<String> imagePaths = new ArrayList<>(10);
                    // Scan-service path: the current user's phone and the first enabled image
                    // config's client id, secret and URL are passed with fileserverurl. The single
                    // returned stream is uploaded as receipt.png.
                    if (!EmptyUtil.isEmpty(fileServerUrl)) {
                        Long userId = RequestContext.get().getCurrUserId();
                        DynamicObjectCollection userObj = QueryServiceHelper.query("bos_user","id,phone", new QFilter("id", "=", userId).toArray());
                        DynamicObjectCollection configObj = QueryServiceHelper.query("bas_imageconfig","imageurl,clientid,clientsecret", new QFilter("enable", "=", "A").toArray());
                        if (EmptyUtil.isEmpty(configObj)) {
                            throw new KDBizException(ResManager.loadKDString("影像系统配置基础资料不可用，请先维护该数据。", "ElecReceiptFileList_1", "tmc-bei-formplugin"));
                        }
                        ScanSystemFactory.getScanService();
                        InputStream image = ScanServiceImpl.getImage(
                                configObj.get(0).getString("clientid"),
                                configObj.get(0).getString("clientsecret"),
                                configObj.get(0).getString("imageurl"),
                                userObj.get(0).getString("phone"),
                                fileServerUrl
                        );
                        imagePaths.add(getCurrentPath("receipt.png", image));
                    } else if (fileUrl.endsWith("pdf") || fileUrl.endsWith("PDF")) {
                        logger.info("pdfReceipt Url：" + uploadFileName);
                        imagePaths.addAll(fillCurrentPath(null, fileUrl, "pdf", receipt));
                    } else if (uploadFileName.endsWith("ofd") ||uploadFileName.endsWith("OFD")) {
                    	// ofd 先转为 pdf 再转 png
                        logger.info("ofdReceipt url：" + uploadFileName);
                        // An OFD conversion failure is logged and aborts the print with the
                        // download error, as on the PDF path.
                        try {
                        	byte[] bytes = OfdConvertUtil.convertToPdfNew(this.getPdfPutStream(uploadFileName));
                        	InputStream inputStream = new ByteArrayInputStream(bytes);
                        	imagePaths.addAll(fillCurrentPath(inputStream, null, "pdf", receipt));
						} catch (Exception e) {
							logger.error("ofdConvert2Pdf Fail: " + uploadFileName + " " + e.getMessage());
							throw new KDBizException(new BeiBizResource().getReceiptDownloadError());
						}
                    } else {
                        // Any other extension is handed to pdfToPng with type "image".
                        logger.info("FileReceipt url：" + uploadFileName);
                        imagePaths.addAll(fillCurrentPath(null, fileUrl, "image", receipt));
                    }
                    // An empty result is logged with the bill number and produces no rows.
                    if (EmptyUtil.isEmpty(imagePaths)){
                        logger.warn(receipt.getString("billno") + " fileUrl after convert is empty.");
                        return;
                    }
                    for (String imagePath : imagePaths) {
                        // Empty paths are skipped, so each remaining image becomes its own row
                        // under pngField.
                        if (EmptyUtil.isNoEmpty(imagePath)){
                            DataRowSet rowSet = new DataRowSet();
                            rowSet.put(pngField, new ImageField(imagePath));
                            customDataRows.add(rowSet);
                        }
                    }
                }
            } else {
                logger.error(ResManager.loadKDString("自定义数据源EleReceipt中未配置字段。", "ReceiptPrintNewPlugin_0", "tmc-bei-formplugin"));
            }
        }
    }

    /**
     * Uses fileUrl when it is non-empty, otherwise the stream. Pages are uploaded in order as
     * receipt0.png, receipt1.png and so on. Any failure on any page aborts the whole print with
     * the download error.
     */
    private List<String> fillCurrentPath(InputStream inputStream, String fileUrl, String fileType, DynamicObject receipt){
        List<String> uploadPathList = new ArrayList<>(4);
        try {
            long timeMillis = System.currentTimeMillis();
            // 先转Png
            long bankId = receipt.getLong("bank");
            DynamicObject finOrgInfo = loadFinOrgInfo(bankId);
            String bankCateNum = getBankCateNum(finOrgInfo);
            List<byte[]> imagePages;
            if (EmptyUtil.isNoEmpty(fileUrl)) {
                imagePages = ReceiptPrintHelper.pdfToPng(null, fileUrl, fileType, bankCateNum);
            } else {
                imagePages = ReceiptPrintHelper.pdfToPng(inputStream, null, fileType, bankCateNum);
            }
            logger.info("Pdf2PngCosttime: " + (System.currentTimeMillis() - timeMillis));
            // 每页上传一张图片
            for (int i = 0; i < imagePages.size(); i++) {
                byte[] image = imagePages.get(i);
                uploadPathList.add(getCurrentPath("receipt" + i + ".png", new ByteArrayInputStream(image)));
            }
        }catch (Exception e){
            logger.error("pdfToPng Exception: " + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(new BeiBizResource().getReceiptDownloadError());
        }
        return uploadPathList;
    }
    
    /**
     * Reads the whole attachment into memory in 1024-byte chunks. A body containing the text "file
     * is not exist" yields an empty array instead of that text.
     */
    protected byte[] getPdfPutStream(String sourceUrl) throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        InputStream ins = fs.getInputStream(sourceUrl);
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = ins.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        ins.close();
        // The check decodes the bytes with the platform default charset.
        if (bos.toString().contains("file is not exist")) {
            return new byte[0];
        }
        return bos.toByteArray();
    }

    /**
     * Builds a storage route from the file name and uploads the stream to it. A null stream skips
     * the upload, using "" as the path; a blank path aborts the print with the download error.
     * The path is then passed with a leading "/" to the image file service's getRealPath, and
     * that result is returned.
     */
    private String getCurrentPath(String pngFileName, InputStream inputStream){
        String pngStoreRoute = ReceiptPrintHelper.generateUploadPath(pngFileName);
        String imagePath;
        if (inputStream == null) {
            logger.error("ReceiptPrintNewPlugin uploadPngToServer Fail: fileStream is Empty.");
            imagePath = "";
        } else {
            imagePath = ReceiptPrintHelper.uploadPngToServer(pngFileName, pngStoreRoute, inputStream);
        }
        if (StringUtils.isBlank(imagePath)) {
            logger.error("ReceiptPrintNewPlugin uploadPngToServer Fail: {}", pngStoreRoute);
            throw new KDBizException(new BeiBizResource().getReceiptDownloadError());
        }
        String currentPath = FileServiceExtFactory.getImageFileServiceExt().getRealPath("/" + imagePath);
        logger.info("ReceiptPrintNewPlugin pngCurrentPath: {}", currentPath);
        return currentPath;
    }
}
