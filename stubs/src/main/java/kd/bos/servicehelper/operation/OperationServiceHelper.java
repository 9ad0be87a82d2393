// Host platform stand-in: the operations engine (save, submit, audit, unaudit, delete; other keys succeed unchanged unless a registered service changes the result).
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    /**
     * Operations of other applications, keyed "entity.operation": each gets the result in which every key
     * succeeded and may change it (the caller, e.g. a test, plays that application).
     */
    public static final Map<String, Consumer<OperationResult>> SERVICES = new HashMap<>();

    /**
     * The option is ignored in this stub, unlike the platform, which reads its settings for the
     * operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
            OperateOption option) {
        if (isDataOperation(operationKey) && !"delete".equals(operationKey)) {
            return executeOperate(operationKey, entityName,
                    BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName)), option);
        }
        return run(operationKey, entityName, null, Arrays.asList(pks));
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects,
            OperateOption option) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objects) {
            pks.add(o.getPkValue());
        }
        return run(operationKey, entityName, objects, pks);
    }

    private static boolean isDataOperation(String key) {
        return Arrays.asList("save", "submit", "audit", "unaudit", "delete").contains(key);
    }

    private static OperationResult run(String key, String entityName, DynamicObject[] objects, List<Object> pks) {
        OperationResult result = new OperationResult();
        result.setBillCount(pks.size());
        if (!isDataOperation(key)) {
            result.getSuccessPkIds().addAll(pks);
            // Other keys run no logic here beyond SERVICES, unlike the platform, which executes
            // the operation configured on the entity with its plug-ins and validators.
            SERVICES.getOrDefault(entityName + "." + key, r -> { }).accept(result);
        } else if ("delete".equals(key)) {
            ORM.delete(entityName, pks);
            result.getSuccessPkIds().addAll(pks);
        } else {
            ValidateResult validate = new ValidateResult();
            for (DynamicObject o : objects) {
                // Save checks only the mustInput list of the metadata file here, unlike the
                // platform, which runs every validator configured for the operation.
                if ("save".equals(key) && checkMustInput(entityName, o, validate)) {
                    continue;
                }
                if (!"save".equals(key)) {
                    o.set("billstatus", "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "A");
                }
                if (o.getDynamicObjectType().getAlias() != null) {
                    ORM.save(o);
                }
                result.getSuccessPkIds().add(o.getPkValue());
                if (o.getDynamicObjectType().getProperty("billno") != null) {
                    result.getBillNos().put(o.getPkValue(), o.getString("billno"));
                }
            }
            if (!validate.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validate);
            }
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /** Adds a message per empty must-input field ("field" or "entry.field"); true when there was one. */
    private static boolean checkMustInput(String entityName, DynamicObject o, ValidateResult validate) {
        JSONObject meta = EntityMetadataCache.getMetaJson(entityName);
        JSONArray mustInput = meta == null ? null : meta.getJSONArray("mustInput");
        int before = validate.getAllErrorInfo().size();
        for (int i = 0; mustInput != null && i < mustInput.size(); i++) {
            String[] path = mustInput.getString(i).split("\\.");
            DynamicObjectType type = o.getDynamicObjectType();
            if (path.length == 1) {
                if (isEmpty(o.get(path[0]))) {
                    addError(validate, o, ResManager.loadKDString("请填写“%s”。", "OperationServiceHelper_0",
                            "bos-stand-in", caption(type, path[0])));
                }
                continue;
            }
            DynamicObjectType rowType = type.getProperty(path[0]).getItemType();
            int row = 1;
            for (DynamicObject entryRow : o.getDynamicObjectCollection(path[0])) {
                if (isEmpty(entryRow.get(path[1]))) {
                    addError(validate, o, ResManager.loadKDString("第%1$s行：请填写“%2$s”。",
                            "OperationServiceHelper_1", "bos-stand-in", row, caption(rowType, path[1])));
                }
                row++;
            }
        }
        return validate.getAllErrorInfo().size() > before;
    }

    private static boolean isEmpty(Object v) {
        return v == null || v.toString().trim().isEmpty() || (v instanceof Collection && ((Collection<?>) v).isEmpty())
                || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0);
    }

    private static String caption(DynamicObjectType type, String field) {
        DynamicProperty p = type.getProperty(field);
        return p == null || p.getDisplayName() == null ? field : p.getDisplayName().toString();
    }

    private static void addError(ValidateResult validate, DynamicObject o, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(o.getPkValue());
        info.setLevel(ErrorLevel.Error);
        info.setMessage(message);
        validate.getAllErrorInfo().add(info);
    }
}
