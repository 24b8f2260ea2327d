/*
 * Keyword search over the help database, laid out as a vertical split. The top half holds a query
 * field and a keyword list, and a topic list appears below only when a search finds several
 * topics. Typing in the field parses the query into terms and moves the keyword list to the last
 * term through the data set's interactive locate. Enter, or a single click on a keyword, rewrites
 * the query from the selection and then runs findTopics and showTopic. findTopics looks up each
 * term and merges its topics with those of the terms before it: an intersection for "+" queries, a
 * union for the others. Nothing is built until initialize runs, and release drops the components
 * and the database references.
 */
package com.borland.primetime.help.viewer;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationListener;
import com.borland.jbuilder.designer.ExceptionDialog;
import com.borland.primetime.help.dataset.HelpDataSet;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbSearch;
import com.borland.primetime.help.helpdb.DbUrlList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class SearchPanel extends javax.swing.JSplitPane implements MouseListener, KeyListener{
/**
 * Set by initialize so that the components and the data set are built only once.
 */
boolean init = false;
private NavigationListener navigationListener;
private final static int MODE_OR = 2;
private final static int MODE_AND = 1;
private final static int MODE_SINGLE = 0;
private Vector searchTerms;
/**
 * Holds one of the MODE_ constants. parseQuery picks it from the separators in queryText, and
 * findTopics and buildQueryFromSelection read it.
 */
private int searchMode;
private String pendingQuery;
/**
 * Holds the last text read from the search field. keyReleased compares the field against it to
 * decide whether the topic list shown is out of date.
 */
private String queryText;
private boolean loaded;
private int topicCount;
TopicList topicList;
private JLabel topicLabel;
private JPanel topicPanel;

/**
 * Snapshot of the topics found for the terms before the current one. Only findTopics uses it,
 * while merging results, and it is kept parallel to previousTopicNames.
 */
private Vector previousTopicIds;
/**
 * Integer topic ids, index-aligned with topicNames. The same Vector objects are handed to
 * topicList, so changing them changes what its rows open.
 */
private Vector topicIds;
private Vector previousTopicNames;
private Vector topicNames;

private int pendingIndex;
private KeywordListModel keywordModel;
private HelpDataSet dataSet;
private JTextField searchField;
private JList keywordList;
private DbUrlList urlList;
private DbSearch search;
private HelpViewer viewer;

/**
 * Only takes the search index and the URL list from the viewer. The child components do not exist
 * until initialize is called.
 */
public SearchPanel(HelpViewer viewer) {
    super(JSplitPane.VERTICAL_SPLIT);
    this.viewer = viewer;
    this.search = viewer.search;
    this.urlList = HelpViewer.dataStore;
}

public void mouseExited(MouseEvent e){
}
public void mouseEntered(MouseEvent e){
}
public void mouseReleased(MouseEvent e){
}
public void mousePressed(MouseEvent e){
}   
/**
 * A single click on the keyword list runs a full search. The topic list also reports clicks here,
 * but they are ignored because it handles its own.
 */
public void mouseClicked(MouseEvent e){
  if(e.getSource()==keywordList){
    if(e.getClickCount()==1){
      buildQueryFromSelection();
      findTopics();
      showTopic();
    }
  }
}
public void keyTyped(KeyEvent e){
}
/**
 * Fires on every key release in the search field, so the keyword list follows the query as it is
 * typed.
 */
public void keyReleased(KeyEvent e){
	  if(e.getSource()==searchField){
		if(dataSet == null)
		      return;
		// Locate option flags: 2 with the down key, 4 with the up key, else 32
		int direction=32;

		if(e.getKeyCode()==KeyEvent.VK_DOWN)
		  direction=2;
		else if(e.getKeyCode()==KeyEvent.VK_UP)
		  direction=4;

		// Any edit other than a change of case hides the earlier results, since they no longer
		// match the query.
		if(!queryText.equalsIgnoreCase(searchField.getText()))
		    removeTopicList();
		
		queryText = searchField.getText();
		parseQuery();
		// Only the last term is located. For "swing + lay" the list moves to the first keyword
		// matching "lay", while "swing" stays as typed.
		String keyword = (searchTerms.isEmpty()) 
		            ? ""
		            : ((String)searchTerms.lastElement()).toLowerCase();
		int flags = direction | 8;
		if(!keyword.equals("")){
		  try{
		    // The final argument is true only when the key is Enter.
		    dataSet.interactiveLocate(keyword,"key0",flags,e.getKeyCode()==KeyEvent.VK_ENTER);
		    ensureKeywordVisible(keywordList.getSelectedIndex());
		  }catch(Exception ex){
		    ExceptionDialog.handleException(ex);
		  }
		}
	  }
}

/**
 * Example modes: "a+b,c" gives OR, "a+b" gives AND, "abc" gives SINGLE, and both "a b" and "a,b"
 * give OR. Tokens split on plus, space, comma and tab, so "a + b" yields just the terms a and b,
 * with no empty ones.
 */
void parseQuery(){
	  searchTerms.removeAllElements();
	  int plusSign = queryText.indexOf("+");
	  int comma = queryText.indexOf(",");
	  if((plusSign != -1) && (comma != -1)){
	    searchMode = MODE_OR;
	  }else{
		  if(plusSign != -1){
	          searchMode = MODE_AND;
	      }else if((comma == -1) && queryText.indexOf(" ") == -1){
		      // If search contains no "+", "," or space characters then mode is SINGLE
		      searchMode = MODE_SINGLE;
		  }else{
		      searchMode = MODE_OR;
		  }
	  }
	  StringTokenizer tokenizer = new StringTokenizer(queryText, "+"+"  ,"+"\t");
	  while(tokenizer.hasMoreElements()){
    	String term = (String)tokenizer.nextElement();
	    if((term != null) && !("").equals(term)) 	
			searchTerms.add(term);
	   }
}
/**
 * Acts on Enter from the keyword list or the search field. Other sources, including the topic
 * list, fall through.
 */
public void keyPressed(KeyEvent e){
	if((e.getKeyCode()==KeyEvent.VK_ENTER) && 
	      ((e.getSource()==keywordList) || (e.getSource()==searchField))){
	    buildQueryFromSelection();
	    findTopics();
	    showTopic();
	  }
}

/**
 * Keeps every term but the last and replaces the last with the selected keyword, joined by the
 * separator of the current mode. For AND terms [swing, lay] and the selected keyword "layout", the
 * field becomes "swing + layout". It relies on searchTerms and searchMode from the latest
 * parseQuery.
 */
private void buildQueryFromSelection(){
    queryText = "";
    if(searchMode == MODE_AND){		
			for(int i = 0; i < searchTerms.size() - 1; i++){
	   	  queryText += (((String)searchTerms.elementAt(i)) + " + ");
			}
			queryText += (String)keywordList.getModel().
	  						getElementAt(keywordList.getSelectedIndex());	      
	  }else if(searchMode == MODE_OR){
			for(int i = 0; i < searchTerms.size() - 1; i++){
		  	queryText += (((String)searchTerms.elementAt(i)) + ", ");
			}
			queryText += (String)keywordList.getModel().
		  						getElementAt(keywordList.getSelectedIndex());
    }else
        queryText = (String)keywordList.getModel().getElementAt(keywordList.getSelectedIndex());
    searchField.setText(queryText);
}

JList getKeywordList(){
    return keywordList;
}

HelpDataSet getDataSet(){
    return dataSet;
}

public void setSearchFocus(){
    searchField.requestFocus();
}

/**
 * Suppose rows 0 to 9 are visible and index is 20: the list first scrolls to row 28 and then to
 * row 20, which leaves the target near the top of the view rather than on the bottom row. When two
 * or fewer rows are visible, or the target is not below the last visible row, only the second call
 * does anything.
 */
private void ensureKeywordVisible(int index){
    int firstVisibleIndex = keywordList.getFirstVisibleIndex();
    int lastVisibleIndex = keywordList.getLastVisibleIndex();
    // If the list is visible compute the last visible item
    // Along with the selected index ensure the selected item is visible
    if(((lastVisibleIndex-firstVisibleIndex)>1)&&(index>lastVisibleIndex)){
        keywordList.ensureIndexIsVisible(index +
                          ((lastVisibleIndex-firstVisibleIndex)-1));
    }
    keywordList.ensureIndexIsVisible(index);
}

/**
 * Hides the results by removing topicPanel from the split pane. setTopicList puts it back.
 */
public void removeTopicList(){
    remove(topicPanel);
    validate();
}

/**
 * The label is a HelpStrings message with the count filled in. The list receives topicNames and
 * topicIds themselves and no bookmarks, so its rows open with an empty bookmark.
 */
public void setTopicList(int count){
    topicLabel.setText(MessageFormat.format(
                           HelpStrings.getString(85),
                           (new String[]{Integer.toString(count)})));
    topicList.setData(topicNames,topicIds,null);
    setBottomComponent(topicPanel);
    setDividerLocation(0.5);
    validate();
}

/**
 * Union step for OR queries: appends each earlier topic that the current term did not already
 * find. For previous ids [3,5] and current ids [5,7], the result is [5,7,3], with the names kept
 * in step.
 */
private void addPreviousTopics(){
    int match = 0;
    int size = topicIds.size();
    int previousSize=previousTopicIds.size();
    for(int i=previousSize-1;i>=0;i--){
        match=0;
        for(int j=size-1;j>=0;j--){
            if(((Integer)previousTopicIds.elementAt(i)).intValue()==
               ((Integer)topicIds.elementAt(j)).intValue()){
                match=1;    // We have a match
                break;
            }
        }
        if(match == 0){
            // If there was no corresponding match add the topic
            topicIds.add(previousTopicIds.elementAt(i));
            topicNames.add(previousTopicNames.elementAt(i));
        }
    }
}

/**
 * Intersection step for AND queries: drops each current id that is absent from the previous list.
 * It walks from the end so that removals do not shift indexes it has not visited yet. For previous
 * ids [3,5] and current ids [5,7], the result is [5].
 */
private void retainPreviousTopics(){
    int match = 0;
    int size = topicIds.size();
    int previousSize=previousTopicIds.size();
    for(int i=size-1;i>=0;i--){
        match=0;
        for(int j=previousSize-1;j>=0;j--){
            if(((Integer)topicIds.elementAt(i)).intValue() ==
               ((Integer)previousTopicIds.elementAt(j)).intValue()){
                match=1;    // We have a match
                break;
            }
        }
        if(match == 0){
            // If there was no corresponding match remove the topic
            topicIds.removeElementAt(i);
            topicNames.removeElementAt(i);
        }
    }
}
/**
 * Displays the topic if the search came up with only one topic,
 * otherwise shows the topic list and displays the first topic.
 */
public void showTopic(){
  // Any exception in here is swallowed without a message.
  try{
    int tCount = topicIds.size();
    switch(tCount){
        case 0:
          removeTopicList();
          JOptionPane.showMessageDialog(null,
                                        MessageFormat.format(HelpStrings.getString(58),
                                        (new String[]{searchField.getText()})),
                                        HelpStrings.getString(84),
                                        JOptionPane.PLAIN_MESSAGE);
	        break;
        case 1:
          removeTopicList();
          viewer.navigateTo(((Integer)topicIds.elementAt(0)).intValue(),"");
		      break;
        default:
          // With several topics, the list is shown with its first row selected by setData, and
          // that same first topic is opened.
          setTopicList(tCount);
          ensureKeywordVisible(keywordList.getSelectedIndex());
          viewer.navigateTo(((Integer)topicIds.elementAt(0)).intValue(),"");
    }
  }catch(Exception e){
  }
}

	/**
	 * Rebuilds topicIds and topicNames from scratch for the current query text. Each term becomes
	 * a token-tree key: lowercased when there is no collator, or as collation-key bytes when there
	 * is one. Element 2 of the token entry gives a URL id, and the URL-id tree lists the topic ids
	 * under it. An exception ends the search silently, keeping whatever was collected so far.
	 */
	public void findTopics(){
	  try{
	    parseQuery();
	    Key tokenKey = search.tokenTree.getKey();
	    Key idKey = search.urlidTree.getKey();
	    int urlid=0;
	    topicNames.removeAllElements();
	    topicIds.removeAllElements();
	    for(int i=0;i<searchTerms.size();i++){
	      if(search.collator==null)
	        tokenKey.setElement(0,((String)searchTerms.elementAt(i)).toLowerCase());
	      else{
	          byte[] term = search.collator.getCollationKey((String)searchTerms.elementAt(i)).toByteArray();
	          tokenKey.setElement(0,term,term.length,true);
	      }
	      // a term after the last keyword finds no keyword: its url id is -1
	      if(search.tokenTree.findKeyPosition()<0)
	        tokenKey.setElement(2,-1);
	      tokenKey.getStringElement(1);
	      urlid = tokenKey.getIntElement(2); // Get the back pointer to url Tree
	      idKey.setElement(0, urlid);
	      search.urlidTree.findKey();
	      // A term without a URL id skips this block, leaving the lists from the earlier terms
	      // unchanged.
	      if(urlid>=0){
	        // The snapshot is taken only from the second term on, and never in SINGLE mode, which
	        // does no merging.
	        if((searchMode!=MODE_SINGLE)&&(i>0)){
	          previousTopicNames.removeAllElements();
	          previousTopicIds.removeAllElements();
	          for(int j=0;j<topicNames.size();j++)
	            previousTopicNames.add(topicNames.elementAt(j));
	          for(int j=0;j<topicIds.size();j++)
	              previousTopicIds.add(topicIds.elementAt(j));
	        }
	        // Read the urlid matched by back pointer
	        topicNames.removeAllElements();
	        topicIds.removeAllElements();
	        Key urlListIdKey=urlList.idTree.getKey();
	        // Reads consecutive URL-id entries while their first element still equals urlid. Each
	        // entry names a topic whose title comes from the URL list, and a blank title is
	        // replaced by a HelpStrings placeholder.
	        do{
	          int thisUrlid = idKey.getIntElement(0);
	          if(thisUrlid==urlid){
	            int topicid = idKey.getIntElement(1);
	            urlListIdKey.setElement(0,topicid);
	            urlList.idTree.findKey();
	            String topicName = urlListIdKey.getStringElement(3).trim();
	            topicNames.add(topicName.equals("")?HelpStrings.getString(59):topicName);
	            topicIds.add(new Integer(topicid));
	          }else
	            break;

	        }while(search.urlidTree.nextKey()!=Key.FOUND_NOTHING);

	        // The first term's topics are taken as they are; each later term's topics are merged
	        // with the snapshot.
	        if(i>0){
	          switch(searchMode) {
	          case MODE_SINGLE:
	            break;
	          case MODE_AND:
	            retainPreviousTopics();
	            break;
	          case MODE_OR:
	            addPreviousTopics();
	          }
	        }
	      }
	    }
	  }catch(Exception e){
	  }
	}

/**
 * Builds a read-only data set over the token tree and selects the first keyword. Both the
 * navigation listener and KeywordListModel are given this panel. Any failure only clears the
 * search field; if construction itself fails, dataSet stays null and keyReleased then returns at
 * once.
 */
private void initDataSet(){
  try{
    dataSet = new HelpDataSet(search.tokenTree, search.collator);
    dataSet.setReadOnly(true);
    dataSet.open();
    navigationListener = new SearchNavigationListener(this);
    dataSet.addNavigationListener(navigationListener);
    keywordList.setFixedCellWidth(200);
    keywordList.setFixedCellHeight(16);
    keywordModel = new KeywordListModel(this);
    keywordList.setModel(keywordModel);
    keywordList.setSelectedIndex(0);
  }catch(Exception e){
    searchField.setText("");
  }
}

/**
 * Both lists register this panel for key and mouse events. The topic list also listens to itself,
 * and that is where its clicks and Enter are acted on.
 */
private JPanel createTopicPanel(){
	  JPanel panel = new JPanel();
	  topicLabel = new JLabel();
    topicList = new TopicList(viewer);
    JScrollPane sp = new JScrollPane();
    sp.getViewport().setView(topicList);
	  panel.setLayout(new BorderLayout());
	  panel.add(topicLabel, BorderLayout.NORTH);
	  panel.add(sp, BorderLayout.CENTER);
	  topicList.addKeyListener(this);
	  topicList.addMouseListener(this);
	  return panel;
}

private JPanel createKeywordPanel(){
  JPanel panel = new JPanel();
  JLabel label = new JLabel(HelpStrings.getString(12));
  keywordList = new JList();
  JScrollPane sp = new JScrollPane();
  sp.getViewport().setView(keywordList);
  panel.setLayout(new BorderLayout());
  panel.add(label,BorderLayout.NORTH);
  panel.add(sp,BorderLayout.CENTER);
  keywordList.addKeyListener(this);
  keywordList.addMouseListener(this);
  return panel;
}

private JPanel createQueryPanel(){
  JPanel panel = new JPanel();
  JLabel label = new JLabel(HelpStrings.getString(86));
  searchField = new JTextField();
  searchField.addKeyListener(this);
  // A blink rate of zero gives a steady caret.
  searchField.getCaret().setBlinkRate(0);
  panel.setLayout(new GridLayout(2,1));
  panel.add(label);
  panel.add(searchField);
  return panel;
}

/**
 * Listeners are detached and references are dropped so that the panel and the help database can be
 * collected. A second call is not guarded: keywordList is null by then, so that block is skipped.
 */
void release(){
	try{
		if(topicPanel != null)
			topicPanel.removeAll();
	    if(searchField != null) 
	        searchField.removeKeyListener(this);
	    if(topicNames != null) 
	    	topicNames.removeAllElements(); 
	 
	  if(keywordList!=null){
	    keywordList.removeKeyListener(this);
	    keywordList.removeMouseListener(this);
	    keywordList.setModel(new DefaultListModel());
	    topicList.removeKeyListener(this);
	    topicList.removeMouseListener(this);
	  }
	  if(topicLabel!=null)
	    topicLabel.removeAll();
	  if(topicIds != null)
	    topicIds.removeAllElements(); 
	  if(dataSet != null){
		  dataSet.removeNavigationListener(navigationListener);
		  dataSet.close();
		  dataSet = null;
	    }
	  searchTerms = null;
	    if(previousTopicNames != null) 
	    	previousTopicNames.removeAllElements(); 
	    removeAll();
	    setBottomComponent(null);
	    setTopComponent(null);
	}catch(DataSetException e){
  }
  // These assignments come after the try, so the references are dropped even when closing the data
  // set throws DataSetException.
  topicPanel=null;
  dataSet=null;
  search=null;
  urlList=null;
  viewer=null;
  keywordModel=null;
  searchField=null;
  navigationListener = null;
  previousTopicIds=null;
  previousTopicNames=null;
  queryText=null;
  topicNames=null;
  keywordList=null;
  topicList=null;
  topicLabel=null;
  topicIds = null;
  setBorder(null);  
}

protected void focusEntry(){
    searchField.requestFocus();
}

/**
 * Order matters here. topicPanel must exist before any search calls setTopicList, and keywordList
 * must exist before its font is set. The vectors and the query state are set before initDataSet,
 * which runs last.
 */
void initialize(){    	
  if(init)
    return;
  init = true;
  // Use FontDescriptor only if the class is available
  Font df;
  // When FontDescriptor cannot be loaded, the error is printed and a plain 12-point Dialog font is
  // used.
  try {
    Class.forName("com.borland.primetime.help.viewer.FontDescriptor");
    df = FontDescriptor.parse(
          "Dialog-PLAIN-12",
          new Font("Dialog",Font.PLAIN,12));
  }catch (ClassNotFoundException e){
    System.out.println("SearchPanel.init() "+e);
    df = new Font("Dialog",Font.PLAIN,12);
  }
  setFont(df);
  setDividerSize(3);
  setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
  JPanel panel = new JPanel(new BorderLayout(0,4));
  JPanel queryPanel;
  topicPanel = createTopicPanel();
  queryPanel = createQueryPanel();
  JPanel keywordPanel = createKeywordPanel();
  panel.add(queryPanel,BorderLayout.NORTH);
  panel.add(keywordPanel,BorderLayout.CENTER);
  setTopComponent(panel);
  keywordList.setFont(df);
  topicNames = new Vector();
  topicIds = new Vector();
  previousTopicNames = new Vector();
  previousTopicIds = new Vector();
  topicCount=0;
  loaded=false;
  searchTerms = new Vector();
  queryText = "";
  searchMode = MODE_SINGLE;
  initDataSet();
}
}
