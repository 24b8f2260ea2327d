package com.borland.primetime.help.viewer;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TocTree$LocalTreeExpansionListener implements TreeExpansionListener {
	public void treeCollapsed(TreeExpansionEvent e) {
	}
	
	/**
	 * Children are loaded on the first expansion only. The model is told about the structure
	 * change only when children were actually found.
	 */
	public void treeExpanded(TreeExpansionEvent e) {
		TreePath path = e.getPath();
		JTree tree = (JTree)e.getSource();
		TocTree$TocTreeNode node = (TocTree$TocTreeNode)path.getLastPathComponent();

		if( node.loadChildren(false)){
			((DefaultTreeModel)tree.getModel()).nodeStructureChanged(node);
		}
	}  
	
	protected TocTree$LocalTreeExpansionListener(TocTree tocTree) {
		super();
	}
}
