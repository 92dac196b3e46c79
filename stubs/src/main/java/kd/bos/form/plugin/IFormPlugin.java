// A stand-in for the platform's IFormPlugin.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

/** A form plugin: the page calls these events; all default to doing nothing. */
public interface IFormPlugin {
	void setView(IFormView view);

	default void initialize() {
	}

	default void registerListener(EventObject e) {
	}

	default void afterCreateNewData(EventObject e) {
	}

	default void beforeBindData(EventObject e) {
	}

	default void afterBindData(EventObject e) {
	}

	default void click(EventObject evt) {
	}

	default void beforeItemClick(BeforeItemClickEvent evt) {
	}

	default void itemClick(ItemClickEvent evt) {
	}

	default void propertyChanged(PropertyChangedArgs e) {
	}

	default void closedCallBack(ClosedCallBackEvent e) {
	}

	default void confirmCallBack(MessageBoxClosedEvent e) {
	}

	default void customEvent(CustomEventArgs e) {
	}

	default void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	default void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	default void beforeClosed(BeforeClosedEvent e) {
	}
}
