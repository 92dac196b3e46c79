/*
 * Describes one parameter copy request: an all-parameters flag, the source org id, the target org
 * ids and the list of per-parameter details. The constructor and setters keep the caller's lists
 * by reference.
 */
package kd.bos.form.plugin.param.dto;

import java.util.List;

/**
 * 用于收集当前表单数据批量更改的实体
 */
public class ParamCopyDyObject {
    /**
     * 是否全部参数
     */
    private boolean isAllParam;

    /**
     * 源组织
     */
    private Long sourceOrgId;

    /**
     * 目标组织数据
     */
    private List<Long> targetOrgIdList;

    /**
     * 参数列表
     */
    private List<ParamDetailDyObject> paramDetailDyObjList;

    public ParamCopyDyObject() {
    }

    public ParamCopyDyObject(boolean isAllParam, Long sourceOrgId, List<Long> targetOrgIdList, List<ParamDetailDyObject> paramDetailDyObjList) {
        this.isAllParam = isAllParam;
        this.sourceOrgId = sourceOrgId;
        this.targetOrgIdList = targetOrgIdList;
        this.paramDetailDyObjList = paramDetailDyObjList;
    }

    /**
     * With a getter named isAllParam and a setter named setAllParam, bean-style tools see this
     * property as "allParam".
     */
    public boolean isAllParam() {
        return isAllParam;
    }

    public void setAllParam(boolean allParam) {
        isAllParam = allParam;
    }

    public Long getSourceOrgId() {
        return sourceOrgId;
    }

    public void setSourceOrgId(Long sourceOrgId) {
        this.sourceOrgId = sourceOrgId;
    }

    public List<Long> getTargetOrgIdList() {
        return targetOrgIdList;
    }

    public void setTargetOrgIdList(List<Long> targetOrgIdList) {
        this.targetOrgIdList = targetOrgIdList;
    }

    public List<ParamDetailDyObject> getParamDetailDyObjList() {
        return paramDetailDyObjList;
    }

    public void setParamDetailDyObjList(List<ParamDetailDyObject> paramDetailDyObjList) {
        this.paramDetailDyObjList = paramDetailDyObjList;
    }
}
