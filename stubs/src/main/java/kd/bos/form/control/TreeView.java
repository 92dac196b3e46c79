// A stand-in for the platform's TreeView.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.form.FormView;

/** A tree: keeps the nodes sent to the client and the focused node. */
public class TreeView extends Control {
	private final List<TreeNode> roots = new ArrayList<>();
	private final TreeState treeState = new TreeState();
	private final Set<TreeNodeClickListener> clickListeners = new LinkedHashSet<>();
	private final Set<TreeNodeQueryListener> queryListeners = new LinkedHashSet<>();

	public TreeView(String key, FormView view) {
		super(key, view);
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		clickListeners.add(listener);
	}

	public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
		queryListeners.add(listener);
	}

	public void addNode(TreeNode node) {
		roots.add(node);
		record("addNode", "node", node);
	}

	public void addNodes(List<TreeNode> nodes) {
		roots.addAll(nodes);
		record("addNodes", "nodes", nodes);
	}

	public void updateNode(TreeNode node) {
		TreeNode old = findNode(node.getId());
		if (old != null) {
			old.setChildren(node.getChildren());
			old.setText(node.getText());
		}
		record("updateNode", "node", node);
	}

	public void setRootVisible(boolean visible) {
		record("setRootVisible", "visible", visible);
	}

	public void focusNode(TreeNode node) {
		treeState.setFocus(node);
		record("focusNode", "nodeId", node == null ? null : node.getId());
	}

	public void expand(String nodeId) {
		record("expand", "nodeId", nodeId);
	}

	public TreeState getTreeState() {
		return treeState;
	}

	/** Raises a node click to the click listeners (from code or from the user). */
	public void treeNodeClick(String parentId, String nodeId) {
		TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
		for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
			l.treeNodeClick(e);
		}
	}

	/** The user clicks a node: the client focuses it, then the click is raised. */
	public void clickNode(String nodeId) {
		TreeNode node = findNode(nodeId);
		if (node != null) {
			treeState.setFocus(node);
		}
		treeNodeClick(node == null ? null : node.getParentid(), nodeId);
	}

	/** The user expands a node whose children are not loaded yet. */
	public void expandNode(String nodeId) {
		TreeNode node = findNode(nodeId);
		TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
		for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
			l.queryTreeNodeChildren(e);
		}
	}

	public TreeNode findNode(String id) {
		return find(roots, id);
	}

	private static TreeNode find(List<TreeNode> nodes, String id) {
		if (nodes == null) {
			return null;
		}
		for (TreeNode n : nodes) {
			if (n.getId() != null && n.getId().equals(id)) {
				return n;
			}
			TreeNode found = find(n.getChildren(), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static class TreeState {
		private Map<String, Object> focusNode;

		void setFocus(TreeNode node) {
			if (node == null) {
				focusNode = null;
				return;
			}
			focusNode = new LinkedHashMap<>();
			focusNode.put("id", node.getId());
			focusNode.put("parentid", node.getParentid());
			focusNode.put("text", node.getText());
			focusNode.put("isParent", node.getChildren() != null);
		}

		public Map<String, Object> getFocusNode() {
			return focusNode;
		}

		public String getFocusNodeId() {
			return focusNode == null ? null : (String) focusNode.get("id");
		}
	}
}
