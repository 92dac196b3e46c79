/*
 * Plugin hook run before a parameter copy; the default does nothing.
 */
package kd.bos.form.plugin.param.operate;

/**
 * 参数复制事件插件接口
 */
public interface IParamCopyOperatePlugin {
  default void beforeCopyParamOperation(BeforeCopyParamEventArgs args) {}
}
