// Host platform stand-in: the application parameter validation payload (JSON bean: item key, parameter config).
package kd.bos.form.plugin.param.dto;

import kd.bos.form.plugin.param.groupcontrol.SelectParamConfig;

public class AppParamValidInfo {
    private String itemKey;
    private SelectParamConfig paramConfig;

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public SelectParamConfig getParamConfig() {
        return paramConfig;
    }

    public void setParamConfig(SelectParamConfig paramConfig) {
        this.paramConfig = paramConfig;
    }
}
