/*
 * Serializable bundle that passes validation context along: the chosen item key, a
 * SelectParamConfig, and the ParamCopyDyObject that collects the copy request. The constructor
 * only stores the three references, and every field may stay null when the no-arg constructor is
 * used.
 */
package kd.bos.form.plugin.param.dto;

import java.io.Serializable;

import kd.bos.form.plugin.param.groupcontrol.SelectParamConfig;

public class AppParamValidInfo implements Serializable {
    /**
     * 当前选择的枚举的key，是参照$enum.key,还是$page.key
     */
    private String itemKey;

    /**
     * 参数配置
     */
    private SelectParamConfig paramConfig;

    /**
     * 配置参数集合信息
     */
    private ParamCopyDyObject paramCopyDyObject;

    public AppParamValidInfo() {
    }

    /**
     * Stores the references as given, without copying the config or the copy request.
     */
    public AppParamValidInfo(String itemKey, SelectParamConfig paramConfig, ParamCopyDyObject paramCopyDyObject) {
        this.itemKey = itemKey;
        this.paramConfig = paramConfig;
        this.paramCopyDyObject = paramCopyDyObject;
    }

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

    public ParamCopyDyObject getParamCopyDyObject() {
        return paramCopyDyObject;
    }

    public void setParamCopyDyObject(ParamCopyDyObject paramCopyDyObject) {
        this.paramCopyDyObject = paramCopyDyObject;
    }
}
