package com.borland.primetime.help.viewer;

import com.borland.primetime.help.helpdb.DbToc;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TocTree extends JTree{
	static String rootName = "JBuilder Help";
	DbToc toc;
	private TocTree$LocalTreeExpansionListener expansionListener;
	private TocTree$LocalCellRenderer cellRenderer;
	
	protected void clearAll(){
		setCellRenderer(null);
		removeTreeExpansionListener(expansionListener);
		cellRenderer = null;
		toc = null;
		expansionListener = null;
	}

	/**
	 * Switching look and feel installs the default renderer, so the custom book renderer is set
	 * again afterward.
	 */
	public void updateUI(){
		super.updateUI();
		setCellRenderer(cellRenderer);
	}

	public String getTopicName(TreePath path){
		Object obj = path.getLastPathComponent();
		if(obj instanceof TocTree$TocTreeNode){
			return ((TocTree$TocTreeNode)obj).name;
	    }else
		    return null;
	}
	public TocTree(DbToc toc) throws SecurityException{
		// A null model is passed first because the root node needs this tree to exist before it
		// can load its children.
		super((TreeModel)null);
		this.toc = toc;
		putClientProperty("JTree.lineStyle","Angled");
	    // The root is marked as not a book, while the children it loads are marked as books.
	    TocTree$TocTreeNode root = new TocTree$TocTreeNode(this,rootName,false);
		root.loadChildren(true);
	    setModel(new DefaultTreeModel(root));
	    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	    setRootVisible(false);
	    setLargeModel(true);
	    setShowsRootHandles(false);
		cellRenderer = new TocTree$LocalCellRenderer(null);
		setCellRenderer(cellRenderer);
		expansionListener = new TocTree$LocalTreeExpansionListener(null);
		addTreeExpansionListener(expansionListener);
	}
}
