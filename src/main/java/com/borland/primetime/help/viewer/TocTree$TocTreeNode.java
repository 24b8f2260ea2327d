package com.borland.primetime.help.viewer;

import com.borland.primetime.help.dataset.db.Key;

import javax.swing.tree.DefaultMutableTreeNode;

public class TocTree$TocTreeNode extends DefaultMutableTreeNode {
	final TocTree tree;
	protected boolean isBook;
	protected boolean checkForChildren;
	protected boolean hasChildren;
	protected String name;
	
	/**
	 * The children are read from the database at most once. Later calls return the cached result,
	 * even after a failure.
	 */
	boolean loadChildren(boolean displayBooks) {
		if(checkForChildren)
			return hasChildren;
		checkForChildren=true;
	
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
						// An id of -1 marks a parent entry that has no child.
						if(id != -1){
							TocTree$TocTreeNode node;
							hasChildren = true;
							idKey.setElement(0,id);
							tree.toc.idTree.findKey();
							idKey.getIntElement(0);
							String childName = idKey.getStringElement(1);
							if(displayBooks)
								node = new TocTree$TocTreeNode(tree,childName,true);
							else
								node = new TocTree$TocTreeNode(tree,childName,false);
							add(node);
						}
					}else
						break;
				}while(tree.toc.childTree.nextKey()!= Key.FOUND_NOTHING);
			}
			return hasChildren;
		}catch(Exception e){
			// A lookup failure is reported as no children, but any nodes already added stay in the
			// tree.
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
	 * Asking whether the node is a leaf triggers the child load, so rendering a node loads its
	 * children.
	 */
	public boolean isLeaf(){
		if(checkForChildren)
			return !hasChildren;
		else
			return !loadChildren(false);
	
	}

	public TocTree$TocTreeNode(TocTree tocTree, String name, boolean isBook) {
		super();
		this.tree = tocTree;
		this.name = name;
		this.hasChildren = false;
		this.checkForChildren = false;
		this.isBook = isBook;
	}
	
}
