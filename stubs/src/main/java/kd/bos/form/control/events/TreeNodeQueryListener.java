// A stand-in for the platform's TreeNodeQueryListener.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
	void queryTreeNodeChildren(TreeNodeEvent evt);
}
