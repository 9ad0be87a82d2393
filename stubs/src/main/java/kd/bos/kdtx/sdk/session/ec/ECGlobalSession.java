// Host platform stand-in: compensating-transaction session; each registration is stored as a kdtx_record row.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ECGlobalSession {

    /** The business type and info of the session begun on this thread. */
    private static final ThreadLocal<String[]> SESSION = new ThreadLocal<>();

    public static void begin(String name, DBRoute route, boolean async) {
        SESSION.set(new String[]{name, ""});
    }

    public static void setBusinessType(String businessType) {
        SESSION.get()[0] = businessType;
    }

    /** Calls run at once in the stand-in; the flag is not kept. */
    public static void setAsync(boolean async) {
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        SESSION.get()[1] = String.join(",", businessInfo);
    }

    /** Records the service call (cloud/app/service) with its parameters as JSON, in the current transaction. */
    public static void register(String cloudId, String appId, String serviceName, CommonParam param) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("kdtx_record"));
        record.set("businesstype", SESSION.get()[0]);
        record.set("businessinfo", SESSION.get()[1]);
        record.set("service", cloudId + "/" + appId + "/" + serviceName);
        record.set("param", JSON.toJSONString(param, SerializerFeature.WriteNonStringKeyAsString));
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
