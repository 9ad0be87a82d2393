/*
 * Shows a stored bank log's send and receive messages as indented JSON text when the form loads.
 * afterLoadData reads the record from the log store, or from the form's own entity if the store
 * has no record with this id. It passes both parsed messages through encryptionFields and then
 * showLogFromBill before writing them back to display fields. encryptionFields masks amounts, but
 * only for encrypted agent-pay source bills, using dataMask and isEncryption. showLogFromBill
 * narrows each payment "details" array to the detail of the tracked bill through detailProcess. As
 * a side effect, detailProcess also drops entry rows of other bills from the form.
 */
package kd.tmc.bei.formplugin.banklog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankLogTreeEdit extends AbstractBasePlugIn {
    private static final Log logger = LogFactory.getLog(BankLogTreeEdit.class);

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
        // 1.读取存储字段中发送的内容在tree中展现
        Long id = (Long) getModel().getValue("id");
        // Looks the record up by the form's id in the log store. An empty result means the log is
        // held in the form's own entity, so the fallback reads the field names that have no "_tag"
        // suffix.
        DynamicObjectCollection query = LogORM.create().query("bei_banklog_new", "id,sendinfo_tag,receiveinfo_tag,sendexceptioninfo_tag,receiveexceptioninfo_tag,bizexceptioninfo_tag",
                new QFilter[]{new QFilter("id", "=", id)}, 1, 0);
        boolean isNewBankLog = EmptyUtil.isNoEmpty(query);
        DynamicObject bankLog = isNewBankLog ? query.get(0) : getModel().getDataEntity();

        // Empty stored text can give a null object here; showLogFromBill and dataMask both return
        // early on null, so a missing message just stays empty.
        JSONObject sendInfo = JSON.parseObject(bankLog.getString(isNewBankLog ? "sendinfo_tag" : "sendinfo"));
        JSONObject receiveInfo = JSON.parseObject(bankLog.getString(isNewBankLog ? "receiveinfo_tag" : "receiveinfo"));
        // Masking runs before detail filtering, so every detail is masked first and the one left
        // after filtering is already masked.
        encryptionFields(sendInfo, receiveInfo);
        showLogFromBill(sendInfo);
        showLogFromBill(receiveInfo);

        // WriteMapNullValue keeps keys whose value is null in the output, so the displayed message
        // shows every key of the stored message.
        String sendInfoString = JSON.toJSONString(sendInfo, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);

        getModel().setValue("sendinfo_tag", sendInfoString);
        String receiveString = JSON.toJSONString(receiveInfo, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);

        getModel().setValue("receiveinfo_tag", receiveString);


        this.getModel().setValue("sendexceptioninfo_tag", bankLog.getString(isNewBankLog ? "sendexceptioninfo_tag" : "sendexceptioninfo"));
        this.getModel().setValue("receiveexceptioninfo_tag", bankLog.getString(isNewBankLog ? "receiveexceptioninfo_tag" : "receiveexceptioninfo"));
        this.getModel().setValue("bizexceptioninfo_tag", bankLog.getString(isNewBankLog ? "bizexceptioninfo_tag" : "bizexceptioninfo"));

        // The setValue calls above mark the model dirty; clearing the flag stops the view-only
        // form from asking to save on close.
        getModel().setDataChanged(false);
    }

    /**
     * Recurses into nested objects and edits the JSON in place through entry.setValue. It descends
     * into objects only, never into array elements, so only a "details" array reached through
     * objects is filtered.
     */
    private void showLogFromBill(JSONObject json) {

        if (json == null) {
            return;
        }
        String bankLogType = this.getModel().getDataEntity().getString("banklogtype");
        Set<String> needDetailBankLogTypes = new HashSet<>(16);
        needDetailBankLogTypes.add("pay");
        needDetailBankLogTypes.add("overseaPay");
        needDetailBankLogTypes.add("queryPay");
        needDetailBankLogTypes.add("queryOverseaPay");
        needDetailBankLogTypes.add("queryNoteReceivable");
        // The log type comes from the form entity, not from the JSON, so one log type applies to
        // both messages.
        boolean isPay = needDetailBankLogTypes.contains(bankLogType);//只有上述日志类型才处理details

        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                showLogFromBill((JSONObject) value);
            } else if (value instanceof JSONArray) {
                if (isPay && "details".equals(entry.getKey())) {//按联查单据过滤支付明细
                    value = detailProcess((JSONArray) value);
                    entry.setValue(value);
                }
            }
        }
    }

    //来源为代发单据且已加密时，对金额字段脱敏
    private void encryptionFields(JSONObject sendInfo, JSONObject receiveInfo) {
        // Any other source bill type hides the isencryption field and leaves amounts as sent.
        if (!"bei_bankagentpay".equals(this.getModel().getValue("sourcebilltype"))) {
            this.getView().setVisible(false, "isencryption");
            return;
        }
        if (isEncryption()) {
            // The template mirrors the message shape body.details[].amount; dataMask overwrites
            // only keys that already hold a value in the message.
            JSONObject maskData = new JSONObject();
            JSONObject body = new JSONObject();
            JSONObject details = new JSONObject();
            details.put("amount", "**.**");
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(details);
            body.put("details", jsonArray);
            maskData.put("body", body);
            dataMask(sendInfo, maskData);
            dataMask(receiveInfo, maskData);
            this.getModel().setValue("isencryption", true);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Walks the template rather than the data. A string leaf replaces the data value, an object
     * recurses, and an array applies the template's first element to every element of the data
     * array. Example: data {"body":{"details":[{"amount":100},{"amount":200}]}} becomes two
     * details with amount "**.**". Any exception is logged, and masking already done stays.
     */
    public static void dataMask(JSONObject data, JSONObject maskData) {
        if (data == null || maskData == null) {
            return;
        }
        try {
            maskData.forEach(new BiConsumer<String, Object>() {
                @Override
                public void accept(String key, Object mask) {
                    if (data.get(key) == null) {
                        return;
                    }
                    if (mask instanceof String) {
                        data.put(key, mask);
                    } else if (mask instanceof JSONObject) {
                        dataMask((JSONObject) data.get(key), (JSONObject) mask);
                    } else if (mask instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) data.get(key);
                        for (Object element : jsonArray) {
                            dataMask((JSONObject) element, (JSONObject) ((JSONArray) mask).get(0));
                        }
                    }
                }
            });
        } catch (Exception e) {
            logger.error("数据脱敏失败:data={},maskData={}", data, maskData);
        }
    }

    /**
     * Uses only the first entry row's e_billnumber to find the agent-pay bill and returns its
     * isencryption flag. It returns false when there are no rows or no bill matches.
     */
    public boolean isEncryption() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            String sourceBillno = entryEntity.get(0).getString("e_billnumber");
            DynamicObject bill = QueryServiceHelper.queryOne("bei_bankagentpay", "isencryption",
                    new QFilter[]{new QFilter("billno", "=", sourceBillno)});
            if (EmptyUtil.isNoEmpty(bill)) {
                return bill.getBoolean("isencryption");
            }
        }
        return false;
    }


    /**
     * A trackBillNo custom parameter selects one detail. Example: rows B1 (e_billid 11) and B2
     * (e_billid 12) with trackBillNo "B2" remove row B1 and target "12". A details array with
     * detailSeqID "11" and "12" then returns a new array holding only "12". Without the parameter,
     * or when no row matches, the array is returned whole.
     */
    private JSONArray detailProcess(JSONArray json) {
        //只有一行支付明细，无需匹配
        if (json.size() <= 1) {
            return json;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String trackBillNo = (String) formShowParameter.getCustomParam("trackBillNo");
        logger.info("日志联查单据编号：{}", trackBillNo);
        String targetDetailSeqId = null;
        if (StringUtil.isNotEmpty(trackBillNo)) {//有则根据单据号联动走进行过滤
            DynamicObjectCollection entryEntities = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // The update clause resets the dirty flag after each row, so removing rows from the
            // form entry does not count as a user edit.
            for (Iterator<DynamicObject> iterator = entryEntities.iterator(); iterator.hasNext(); this.getModel().setDataChanged(false)) {
                DynamicObject row = iterator.next();
                if (!trackBillNo.equals(row.getString("e_billnumber"))) {
                    iterator.remove();
                } else {
                    // If several rows carry the tracked bill number, the last row's e_billid
                    // becomes the target.
                    targetDetailSeqId = String.valueOf(row.getLong("e_billid"));
                }
            }
        }
        if (targetDetailSeqId == null) {
            return json;
        }
        //请求报文转账明细遍历，匹配不到则原样返回
        for (Object obj : json) {
            if (obj instanceof JSONObject) {
                try {
                    // A detail with no detailSeqID, or one that is not a string, throws; the error
                    // is logged and the loop goes on to the next detail.
                    String detailNo = (String) ((JSONObject) obj).get("detailSeqID");
                    logger.info("当前支付明细流水号：{}", detailNo);
                    if (detailNo.equals(targetDetailSeqId)) {
                        json = new JSONArray(1);
                        json.add(0, obj);
                    }
                } catch (Exception e) {
                    logger.error("获取支付明细流水号失败:{}", targetDetailSeqId);
                }
            }
        }
        return json;
    }


}
