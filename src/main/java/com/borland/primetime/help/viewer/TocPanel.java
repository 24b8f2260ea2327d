/*
 * Table-of-contents tab of the help viewer. The constructor fills the scroll pane with an empty
 * text pane, and initialize later replaces it with a TocTree built from the viewer's
 * table-of-contents database. initialize also attaches a TocSelectionListener that is given this
 * panel. showTopic turns a topic name into a target through two table lookups and asks the viewer
 * to navigate there. release detaches the listener and drops the references.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.help.dataset.HelpDataSet;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbToc;
import com.borland.primetime.help.helpdb.DbUrlList;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class TocPanel extends JPanel {
	boolean init = false;
	JScrollPane sp = new JScrollPane();
	TocSelectionListener selectionListener;
	HelpDataSet dataSet;
	TocTree tocTree;
	DbUrlList urlList;
	DbToc toc;
	HelpViewer viewer;

  protected void clearTocSelection(){
    tocTree.clearSelection();
  }

	/**
	 * topicTree, keyed by name, yields a URL-table id in element 1. urlTree, keyed by that id,
	 * yields the topic id in element 1 and a bookmark in element 2. Any exception is swallowed
	 * without a message.
	 */
	public void showTopic(String topicName){
	    try{
	      Key tocKey = toc.topicTree.getKey();
	      Key urlKey = toc.urlTree.getKey();
	      tocKey.setElement(0,topicName);
	      toc.topicTree.findKey();
	      int urlid = tocKey.getIntElement(1);
	      urlKey.setElement(0,urlid);
	      toc.urlTree.findKey();
	      urlid = urlKey.getIntElement(1);
	      String bookmark = urlKey.getStringElement(2);
	      viewer.navigateTo(urlid,bookmark);
	    }catch(Exception e){
	    }
	}

  void release(){
    if(tocTree!=null){
      tocTree.removeTreeSelectionListener(selectionListener);
      tocTree.clearAll();
    }
    toc = null;
    urlList = null;
    viewer = null;
    selectionListener = null;
    tocTree = null;
    setBorder(null);
  }

  /**
   * Runs only once, guarded by init. The tree replaces the placeholder as the viewport's view, and
   * validate lays the panel out again.
   */
  void initialize(){
  	if(init)
	    return;
  	init=true;
  	Font df;
	   try {
        Class.forName("com.borland.primetime.help.viewer.FontDescriptor");
        df = FontDescriptor.parse(
                    "Dialog-PLAIN-12",
                                new Font("Dialog",Font.PLAIN,12));
    } catch (ClassNotFoundException e){
        System.out.println("TocPanel.init() "+e);
        df = new Font("Dialog",Font.PLAIN,12);
    }
  	tocTree = new TocTree(toc);
    tocTree.setFont(df);
    selectionListener = new TocSelectionListener(this);
    tocTree.addTreeSelectionListener(selectionListener);
    sp.getViewport().add(tocTree);
    this.validate();
  }

	public TocPanel(HelpViewer viewer) {
    this.viewer=viewer;
    this.toc = viewer.toc;
    this.urlList = HelpViewer.dataStore;
    setLayout(new BorderLayout());
    add(sp, BorderLayout.CENTER);
    setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
    sp.getViewport().add(new JTextPane());
  }
}
