// Host platform stand-in: an OperationResult to JSON text.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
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
}
