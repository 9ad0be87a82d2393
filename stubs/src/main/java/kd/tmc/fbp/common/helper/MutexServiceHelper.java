// Replacement of the maker's shared library: mutex locks on data objects, held in memory.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

public class MutexServiceHelper {

    /** Lock key "entity#id" -> operation key holding it. */
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    /** Locks each object of the entity; the map tells per id whether its lock was obtained. */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityName, String operateKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, LOCKS.putIfAbsent(entityName + "#" + id, operateKey) == null);
        }
        return result;
    }

    /** Returns the ids whose lock was obtained; every other id gets an error in the given list. */
    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors, Map<String, Boolean> requestResult) {
        List<String> locked = new ArrayList<>(ids.size());
        for (String id : ids) {
            if (Boolean.TRUE.equals(requestResult.get(id))) {
                locked.add(id);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setLevel(ErrorLevel.Error);
                error.setPkValue(Long.valueOf(id));
                error.setMessage(ResManager.loadKDString("数据正在被其他操作处理，请稍后再试。", "MutexServiceHelper_0",
                        "tmc-fbp-common", new Object[0]));
                errors.add(error);
            }
        }
        return locked;
    }

    /** Frees the locks that this operation holds on the objects. */
    public static void batchRelease(List<String> ids, String entityName, String operateKey) {
        for (String id : ids) {
            LOCKS.remove(entityName + "#" + id, operateKey);
        }
    }
}
