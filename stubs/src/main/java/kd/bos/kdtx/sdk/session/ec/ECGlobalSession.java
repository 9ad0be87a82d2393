// Host platform stand-in: compensating-transaction session; each registration is recorded as data in REGISTRATIONS.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;

public class ECGlobalSession {

    /** One map per register call: the session's name, route, business type/info, async flag and the service called. */
    public static final List<Map<String, Object>> REGISTRATIONS = Collections.synchronizedList(new ArrayList<>());

    private static final ThreadLocal<Map<String, Object>> SESSION = new ThreadLocal<>();

    public static void begin(String name, DBRoute route, boolean async) {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("name", name);
        session.put("route", route);
        session.put("async", async);
        SESSION.set(session);
    }

    public static void setBusinessType(String businessType) {
        SESSION.get().put("businessType", businessType);
    }

    public static void setAsync(boolean async) {
        SESSION.get().put("async", async);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        SESSION.get().put("businessInfo", businessInfo);
    }

    public static void register(String cloudId, String appId, String serviceName, CommonParam param) {
        Map<String, Object> record = new LinkedHashMap<>(SESSION.get());
        record.put("cloudId", cloudId);
        record.put("appId", appId);
        record.put("serviceName", serviceName);
        record.put("param", param);
        REGISTRATIONS.add(record);
    }
}
