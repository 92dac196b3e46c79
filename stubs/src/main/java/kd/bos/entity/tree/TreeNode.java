// A stand-in for the platform's TreeNode.
package kd.bos.entity.tree;

import java.util.List;
import java.util.function.Consumer;

/** A tree node bean (stored as JSON). */
public class TreeNode {
	private String id;
	private String parentid;
	private String text;
	private Object data;
	private String type;
	private String longNumber;
	private List<TreeNode> children;
	private boolean isOpened;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public TreeNode(String parentid, String id, String text, Object data) {
		this(parentid, id, text);
		this.data = data;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getParentid() { return parentid; }
	public void setParentid(String parentid) { this.parentid = parentid; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public Object getData() { return data; }
	public void setData(Object data) { this.data = data; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getLongNumber() { return longNumber; }
	public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
	public List<TreeNode> getChildren() { return children; }
	public void setChildren(List<TreeNode> children) { this.children = children; }
	public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }

	/** This node or a descendant with the id, or null. */
	public TreeNode getTreeNode(String id) {
		return getTreeNode(id, Integer.MAX_VALUE);
	}

	/** This node or a descendant at most depth levels below it with the id, or null. */
	public TreeNode getTreeNode(String id, int depth) {
		TreeNode[] found = new TreeNode[1];
		iterate(depth, n -> {
			if (found[0] == null && n.getId() != null && n.getId().equals(id)) {
				found[0] = n;
			}
		});
		return found[0];
	}

	/** Visits this node, then its descendants down to depth levels, parents first. */
	public void iterate(int depth, Consumer<TreeNode> consumer) {
		consumer.accept(this);
		if (depth > 0 && children != null) {
			for (TreeNode child : children) {
				child.iterate(depth - 1, consumer);
			}
		}
	}
}
