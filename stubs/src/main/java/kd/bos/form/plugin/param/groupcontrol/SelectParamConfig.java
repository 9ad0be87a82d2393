// Host platform stand-in: parameter group settings in an application parameter validation (which parameters sync to subordinates).
package kd.bos.form.plugin.param.groupcontrol;

import java.util.HashMap;
import java.util.Map;

public class SelectParamConfig {
    private Map<String, Boolean> syncParams = new HashMap<>();

    public Map<String, Boolean> getSyncParams() {
        return syncParams;
    }

    public void setSyncParams(Map<String, Boolean> syncParams) {
        this.syncParams = syncParams;
    }
}
