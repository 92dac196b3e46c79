/*
 * Serializable holder pairing two string identifiers of an application. The no-arg constructor
 * leaves both null for later filling through the setters.
 */
package kd.bos.form.plugin.param.dto;

import java.io.Serializable;

/**
 * 应用信息dto
 */
public class AppIdInfo implements Serializable {
    /**
     * 应用number
     */
    private String appId;

    /**
     * 应用id
     */
    private String appFid;

    public AppIdInfo() {
    }

    /**
     * Stores both values as given, without any checks.
     */
    public AppIdInfo(String appId, String appFid) {
        this.appId = appId;
        this.appFid = appFid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppFid() {
        return appFid;
    }

    public void setAppFid(String appFid) {
        this.appFid = appFid;
    }
}
