// Host platform stand-in: an OperationResult to JSON text and back.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;

public class DataEntitySerializer {
    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        OperationResult result = (OperationResult) value;
        JSONObject json = new JSONObject();
        json.put("success", result.isSuccess());
        json.put("message", result.getMessage());
        json.put("billCount", result.getBillCount());
        json.put("successPkIds", result.getSuccessPkIds());
        json.put("billNos", result.getBillNos());
        JSONArray groups = new JSONArray();
        for (ValidateResult validate : result.getValidateResult().getValidateErrors()) {
            groups.add(infos(validate.getAllErrorInfo()));
        }
        json.put("validateErrors", groups);
        // Errors added directly are those not in a validation group.
        List<OperateErrorInfo> direct = result.getAllErrorInfo();
        for (ValidateResult validate : result.getValidateResult().getValidateErrors()) {
            direct.removeAll(validate.getAllErrorInfo());
        }
        json.put("errors", infos(direct));
        return json.toJSONString();
    }

    public static Object deserializerFromString(String text, Object type) {
        JSONObject json = JSON.parseObject(text);
        OperationResult result = new OperationResult();
        result.setSuccess(json.getBooleanValue("success"));
        result.setMessage(json.getString("message"));
        result.setBillCount(json.getIntValue("billCount"));
        result.getSuccessPkIds().addAll(json.getJSONArray("successPkIds"));
        for (Map.Entry<String, Object> e : json.getJSONObject("billNos").entrySet()) {
            result.getBillNos().put(e.getKey(), (String) e.getValue());
        }
        for (Object group : json.getJSONArray("validateErrors")) {
            ValidateResult validate = new ValidateResult();
            for (Object info : (JSONArray) group) {
                validate.getAllErrorInfo().add(info((JSONObject) info));
            }
            result.getValidateResult().getValidateErrors().add(validate);
        }
        for (Object info : json.getJSONArray("errors")) {
            result.addErrorInfo(info((JSONObject) info));
        }
        return result;
    }

    private static JSONArray infos(List<OperateErrorInfo> list) {
        JSONArray array = new JSONArray();
        for (OperateErrorInfo info : list) {
            JSONObject json = new JSONObject();
            json.put("pkValue", info.getPkValue());
            json.put("message", info.getMessage());
            json.put("level", info.getLevel() == null ? null : info.getLevel().name());
            json.put("errorCode", info.getErrorCode());
            array.add(json);
        }
        return array;
    }

    private static OperateErrorInfo info(JSONObject json) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(json.get("pkValue"));
        info.setMessage(json.getString("message"));
        info.setLevel(json.getString("level") == null ? null : ErrorLevel.valueOf(json.getString("level")));
        info.setErrorCode(json.getString("errorCode"));
        return info;
    }
}
