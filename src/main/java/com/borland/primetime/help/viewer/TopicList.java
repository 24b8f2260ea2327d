/*
 * List of search results that opens a topic when a row is clicked once or Enter is pressed.
 * setData takes names, ids and optional bookmarks as index-aligned Vectors, shows the names and
 * selects the first row. displayTopic uses the selected index to read the id and bookmark and
 * passes them to the viewer's navigateTo. The list registers itself as its own key and mouse
 * listener.
 */
package com.borland.primetime.help.viewer;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JList;

public class TopicList extends JList implements MouseListener,KeyListener{

	private Vector bookmarks;
	private Vector topicIds;
	private Vector displayNames;
	private HelpViewer viewer;

	public TopicList(HelpViewer viewer){
		this.viewer = viewer;
		addKeyListener(this);
		addMouseListener(this);
	}
	public void mouseExited(MouseEvent e){
	}
	public void mouseEntered(MouseEvent e){
	}
	public void mouseReleased(MouseEvent e){
	}
	public void mousePressed(MouseEvent e){
	}
	public void mouseClicked(MouseEvent e){
	  if(e.getClickCount()==1  )
	    displayTopic();
	}
	public void keyReleased(KeyEvent e){
	}
	public void keyTyped(KeyEvent e){
	}
	public void keyPressed(KeyEvent e){

		if(e.getKeyCode()==KeyEvent.VK_ENTER){
		  displayTopic();
		}else if(e.getKeyCode()==KeyEvent.VK_F6){
		  if(e.isAltDown())
		    e.consume();
		}
	}

	/**
	 * Requires a selection. An index of -1 makes elementAt throw. When bookmarks is null, an empty
	 * bookmark is used.
	 */
	public void displayTopic(){
	  int index = getSelectedIndex();
	  String bookmark = (bookmarks==null)?"":(String)bookmarks.elementAt(index);
	  int id = ((Integer)topicIds.elementAt(index)).intValue();
	  viewer.navigateTo(id,bookmark);
	}

	/**
	 * The Vectors are kept as given, without copying, so a caller that changes them later changes
	 * what each row opens.
	 */
	public void setData(Vector displayNames, Vector topicIds, Vector bookmarks){
	    this.displayNames=displayNames;
	    this.topicIds=topicIds;
	    this.bookmarks = bookmarks;
	    setListData(this.displayNames);
	    setSelectedIndex(0);
	    }
}
