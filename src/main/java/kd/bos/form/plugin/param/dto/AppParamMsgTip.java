/*
 * Serializable message bundle that pairs an overall message and its type with a list of per-field
 * tips and a display duration.
 */
package kd.bos.form.plugin.param.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 组件需要的数据结构
 */
public class AppParamMsgTip implements Serializable {
    /**
     * 消息类型 error，warn，success
     */
    private MessageType messageType;
    /**
     * 提示语
     */
    private String message;
    /**
     * fieldTip组件的参数
     */
    private List<AppParamFieldTip> fieldTipList;
    /**
     * 提示语显示的时长
     */
    private Integer duration = 2000;

    public AppParamMsgTip() {
    }

    /**
     *
     * @param messageType 提示等级类型
     * @param message 消息
     * @param fieldTipList 组件的信息
     * @param duration 持续时间
     */
    public AppParamMsgTip(MessageType messageType, String message, List<AppParamFieldTip> fieldTipList, Integer duration) {
        // The list is stored by reference, so later changes to the caller's list show up here.
        this.messageType = messageType;
        this.message = message;
        this.fieldTipList = fieldTipList;
        // A null duration keeps the default of 2000, so callers can pass null to mean "use the
        // default".
        if(duration!=null){
            this.duration = duration;
        }
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<AppParamFieldTip> getFieldTipList() {
        return fieldTipList;
    }

    public void setFieldTipList(List<AppParamFieldTip> fieldTipList) {
        this.fieldTipList = fieldTipList;
    }

    /**
     * Neither the constructor nor the int setter stores null, so on these paths the unboxing here
     * cannot fail.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * These three levels are the only message types this DTO can carry.
     */
    public enum MessageType {
        Error, Warning, Success
    }
}
