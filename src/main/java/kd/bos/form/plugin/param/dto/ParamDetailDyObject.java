/*
 * Holds one parameter entry for a copy: a business cloud id, an app id, an app number, the
 * parameter key and its value. All five are plain strings, so the value is carried as text
 * whatever its real type.
 */
package kd.bos.form.plugin.param.dto;

public class ParamDetailDyObject {
    /**
     * 业务云id
     */
    private String bizCloudId;
    /**
     * 业务应用id
     */
    private String bizAppId;

    /**
     * 业务应用编码
     */
    private String bizAppNumber;
    /**
     * 参数key
     */
    private String paramKey;
    /**
     * 参数值
     */
    private String paramValue;

    public ParamDetailDyObject() {
    }

    /**
     * The argument order is cloud id, app id, app number, key, value. Swapping the two string ids
     * would compile without error, so keep this order at call sites.
     */
    public ParamDetailDyObject(String bizCloudId, String bizAppId, String bizAppNumber, String paramKey, String paramValue) {
        this.bizCloudId = bizCloudId;
        this.bizAppId = bizAppId;
        this.bizAppNumber = bizAppNumber;
        this.paramKey = paramKey;
        this.paramValue = paramValue;
    }

    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }
}
