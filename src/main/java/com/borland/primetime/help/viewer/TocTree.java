/*
 * Table-of-contents tree read lazily from a DbToc. The constructor builds a hidden root, loads the
 * root's children at once as book nodes, and installs a book-icon renderer and an expansion
 * listener. Deeper nodes load their children the first time isLeaf is asked or the node is
 * expanded. Each load walks the child table for the node's parent id. clearAll removes the
 * renderer and the listener and drops the database reference.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbToc;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TocTree extends JTree{
	static String rootName = "JBuilder Help";
	DbToc toc;
	private LocalTreeExpansionListener expansionListener;
	private LocalCellRenderer cellRenderer;
	
	protected void clearAll(){
		setCellRenderer(null);
		removeTreeExpansionListener(expansionListener);
		cellRenderer = null;
		toc = null;
		expansionListener = null;
	}

	/**
	 * super.updateUI can replace the renderer, for example on a look-and-feel change, so the
	 * book-icon renderer is put back afterwards.
	 */
	public void updateUI(){
		super.updateUI();
		setCellRenderer(cellRenderer);
	}

	/**
	 * Returns null for any path whose last node is not a TocTreeNode.
	 */
	public String getTopicName(TreePath path){
		Object obj = path.getLastPathComponent();
		if(obj instanceof TocTreeNode){
			return ((TocTreeNode)obj).name;
	    }else
		    return null;
	}
	/**
	 * The root loads with displayBooks set to true, so only its direct children are book nodes;
	 * every node loaded later is plain.
	 */
	public TocTree(DbToc toc) throws SecurityException{
		super((TreeModel)null);
		this.toc = toc;
		putClientProperty("JTree.lineStyle","Angled");
	    TocTreeNode root = new TocTreeNode(this,rootName,false);
		root.loadChildren(true);
	    setModel(new DefaultTreeModel(root));
	    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	    setRootVisible(false);
	    setLargeModel(true);
	    setShowsRootHandles(false);
		cellRenderer = new LocalCellRenderer();
		setCellRenderer(cellRenderer);
		expansionListener = new LocalTreeExpansionListener();
		addTreeExpansionListener(expansionListener);
	}

	public static class TocTreeNode extends DefaultMutableTreeNode {
		final TocTree tree;
		protected boolean isBook;
		protected boolean childrenChecked;
		protected boolean hasChildren;
		protected String name;
		
		/**
		 * Loads at most once: childrenChecked is set first, so every later call just returns
		 * hasChildren, even after an exception. The node name is looked up in topicTree to get a
		 * child-list id, and childTree is positioned at that id. Consecutive entries with the same
		 * parent id become child nodes, with their names read from idTree; an entry of -1 adds
		 * nothing. When the toc or its topic tree is missing, the node has no children.
		 */
		boolean loadChildren(boolean displayBooks) {
			if(childrenChecked)
				return hasChildren;
			childrenChecked=true;
		
			try{
				Key topicKey = null;
				if(tree.toc==null)
					hasChildren = false;
				else if(tree.toc.topicTree==null)
					hasChildren = false;
				else
					topicKey = tree.toc.topicTree.getKey();

				if(topicKey != null){
					topicKey.setElement(0, name);
					tree.toc.topicTree.findKey();
					topicKey.getStringElement(0);
					int childId = topicKey.getIntElement(1);
					// First find if it has any children
					Key childKey = tree.toc.childTree.getKey();
					childKey.setElement(0,childId);
					tree.toc.childTree.findKey();
					// Now find the ids of all the children
					Key idKey = tree.toc.idTree.getKey();
					do{
						int parentId = childKey.getIntElement(0);
						// Check to see that we are still on the same key
						if(parentId == childId){
							int id = childKey.getIntElement(1);
							if(id != -1){
								TocTreeNode node;
								hasChildren = true;
								idKey.setElement(0,id);
								tree.toc.idTree.findKey();
								idKey.getIntElement(0);
								String childName = idKey.getStringElement(1);
								if(displayBooks)
									node = new TocTreeNode(tree,childName,true);
								else
									node = new TocTreeNode(tree,childName,false);
								add(node);
							}
						}else
							break;
					}while(tree.toc.childTree.nextKey()!= Key.FOUND_NOTHING);
				}
				return hasChildren;
			}catch(Exception e){
				return false;
			}
		}

		public String toString(){
			return name;
		}
		
		public boolean getAllowsChildren(){
			return true;
		}
		
		/**
		 * Asking whether a node is a leaf triggers its child load the first time.
		 */
		public boolean isLeaf(){
			if(childrenChecked)
				return !hasChildren;
			else
				return !loadChildren(false);
		
		}

		public TocTreeNode(TocTree tocTree, String name, boolean isBook) {
			super();
			this.tree = tocTree;
			this.name = name;
			this.hasChildren = false;
			this.childrenChecked = false;
			this.isBook = isBook;
		}
		
	}

	public static class LocalCellRenderer extends DefaultTreeCellRenderer {
		private ImageIcon openIcon;
		private ImageIcon closedIcon = new ImageIcon(getClass().getResource("image/closedbook.gif"));
		
		/**
		 * A book node gets the open icon while expanded and the closed icon otherwise; any other
		 * node gets no icon.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
		   boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus){
			super.getTreeCellRendererComponent(tree, value, sel, expanded, 
					                                 leaf, row, hasFocus);
			if(value instanceof TocTreeNode)
				setIcon(((TocTreeNode)value).isBook?(expanded?openIcon:closedIcon):null);
			return this;
		}  
		
		protected LocalCellRenderer() {
		  super();
		  openIcon = new ImageIcon(getClass().getResource("image/openbook.gif"));
		}	
	}

	public static class LocalTreeExpansionListener implements TreeExpansionListener {
		public void treeCollapsed(TreeExpansionEvent e) {
		}
		
		/**
		 * Loads the expanded node's children if needed. When it has any, the model is told that
		 * the node's structure changed so the new nodes are shown.
		 */
		public void treeExpanded(TreeExpansionEvent e) {
			TreePath path = e.getPath();
			JTree tree = (JTree)e.getSource();
			TocTreeNode node = (TocTreeNode)path.getLastPathComponent();

			if( node.loadChildren(false)){
				((DefaultTreeModel)tree.getModel()).nodeStructureChanged(node);
			}
		}  
		
		protected LocalTreeExpansionListener() {
			super();
		}
	}
}
