/*
 * Serializable description of one field-level tip: its level, its display type, the target field
 * key and the text. It also carries a flag that defaults to true.
 */
package kd.bos.form.plugin.param.dto;

import java.io.Serializable;

import kd.bos.form.FieldTip;

public class AppParamFieldTip implements Serializable {
    /**
     * 消息类型 error，warn，success
     */
    private FieldTip.FieldTipsLevel fieldTipsLevel;

    /**
     * 提示方式 弹出/固定
     */
    private FieldTip.FieldTipsTypes fieldTipsTypes;

    /**
     * 字段标识
     */
    private String fieldKey;

    /**
     * 提示语
     */
    private String tip;

    /**
     * 联动参数刷新
     */
    private boolean isChange = true;

    public AppParamFieldTip() {
    }

    /**
     * The parameter order is level, types, key, tip, flag. Every value passed overwrites its
     * field, including the flag's default of true.
     */
    public AppParamFieldTip(FieldTip.FieldTipsLevel fieldTipsLevel, FieldTip.FieldTipsTypes fieldTipsTypes, String fieldKey, String tip,  boolean isChange) {
        this.fieldTipsLevel = fieldTipsLevel;
        this.fieldKey = fieldKey;
        this.tip = tip;
        this.fieldTipsTypes = fieldTipsTypes;
        this.isChange = isChange;
    }

    public void setFieldTipsLevel(FieldTip.FieldTipsLevel fieldTipsLevel) {
        this.fieldTipsLevel = fieldTipsLevel;
    }

    public FieldTip.FieldTipsTypes getFieldTipsTypes() {
        return fieldTipsTypes;
    }

    public void setFieldTipsTypes(FieldTip.FieldTipsTypes fieldTipsTypes) {
        this.fieldTipsTypes = fieldTipsTypes;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public FieldTip.FieldTipsLevel getFieldTipsLevel() {
        return fieldTipsLevel;
    }

    /**
     * Because the getter is isChange and the setter is setChange, bean-style tools see this
     * property as "change".
     */
    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }
}
