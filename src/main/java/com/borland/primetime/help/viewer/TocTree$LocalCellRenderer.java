package com.borland.primetime.help.viewer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TocTree$LocalCellRenderer extends DefaultTreeCellRenderer {
	private ImageIcon openIcon;
	private ImageIcon closedIcon = new ImageIcon(getClass().getResource("image/closedbook.gif"));
	
	public Component getTreeCellRendererComponent(JTree tree, Object value,
	   boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus){
		super.getTreeCellRendererComponent(tree, value, sel, expanded, 
				                                 leaf, row, hasFocus);
		// Books show an open or closed icon depending on expansion. Other nodes show no icon.
		if(value instanceof TocTree$TocTreeNode)
			setIcon(((TocTree$TocTreeNode)value).isBook?(expanded?openIcon:closedIcon):null);
		return this;
	}  
	
	protected TocTree$LocalCellRenderer(TocTree tocTree) {
	  super();
	  openIcon = new ImageIcon(getClass().getResource("image/openbook.gif"));
	}	
}
