/*
 * Builds the help index store, a file named docRoot + baseName + "_index.dat" holding two B-trees
 * on one storage. The Index tree maps a sort key made from topic plus subtitle to a display label
 * and a topic id. The Topic tree gets one row per accepted set call, pairing that id with a
 * heading, url id and anchor, so one index entry can point at many headings. Callers run create,
 * then set for each entry, then save, which also closes the storage; open attaches both trees to
 * an existing file but does not fill the keys or topic list that set uses.
 */
package com.borland.primetime.help.helpdb;

import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.CollationKeyElement;
import com.borland.primetime.help.dataset.db.IntKeyElement;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.dataset.db.KeyElement;
import com.borland.primetime.help.dataset.db.Storage;
import com.borland.primetime.help.dataset.db.StringKeyElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.RuleBasedCollator;
import java.util.Vector;

public class DbIndex implements Db {
	/**
	 * Last topic id handed out; create starts it at -1 so the first new index row gets id 0.
	 */
	public int counter;
	private int topicId;
	private String indexPath;
	private String anchor;
	private String heading;
	private String subtitle;
	private String topicName;
	/**
	 * Topic names that already have an index row; decides whether a subtitle label repeats its
	 * topic name.
	 */
	private Vector topics;
	private KeyElement [] indexKeyElements;
	private KeyElement [] topicKeyElements;
	private Key indexKey;
	private Key topicKey;
	public BTree indexTree;
	public BTree topicTree;
	public RuleBasedCollator collator;
	private Storage storage;
	
	public DbIndex(RuleBasedCollator collator) {
		this.collator = collator;
	}
	
	public void set() {
	}

	/**
	 * Adds one index entry. Title and heading must be non-empty or nothing is stored; separatorPos is
	 * the split point between topic and subtitle, or -1 for none.
	 */
	public void set(char[] aTitle, int titleLen, int separatorPos, char[] heading, int headingLen, char[] anchor, int anchorLen, int urlid) {
		try {
			if ( titleLen > 0 && headingLen > 0 ) {
				this.topicName = new String(aTitle, 0, titleLen);
				if (separatorPos != -1) {
					// For a title "Foo Bar" with separatorPos 3, the subtitle is "Bar" and the topic is
					// "Foo"; the character at the split point is dropped.
					subtitle = topicName.substring(separatorPos + 1).trim();
					if (subtitle.length() == 0) {
						subtitle = null;
					}
					topicName = topicName.substring(0, separatorPos).trim();
					if ( topicName.length() == 0 ) {
						topicName = "index_error";
					}
				} else {
					subtitle = null;
				}
				this.heading = new String(heading, 0, headingLen);
				this.anchor = new String(anchor, 0, anchorLen);
				// Without a collator the sort key is the lowercased topic plus subtitle, and
				// backquotes stay as typed.
				if (collator == null) {
					String str;
					if ( subtitle == null ) {
						str = topicName;
					} else {
						str = topicName + subtitle;
					}
					indexKey.setElement(0, str.toLowerCase());
				} else {
					byte[] elm;
					String str;
					// text after a backquote is the sort key, text before it is displayed
					int quoteIndex = topicName.indexOf('`');
					if ( quoteIndex == -1 ) {
						str = topicName;
					} else {
						str = topicName.substring(quoteIndex + 1);
						topicName = topicName.substring(0, quoteIndex);
						
					}
					if ( subtitle != null ) {
						quoteIndex = subtitle.indexOf('`');
						if ( quoteIndex == -1 ) {
							str += subtitle;
						} else {
							str += subtitle.substring(quoteIndex + 1);
							subtitle = subtitle.substring(0, quoteIndex);
						}
					}
					// The collation key bytes replace the string, so entries the collator ranks
					// equal share one index row.
					elm = collator.getCollationKey(str).toByteArray();
					indexKey.setElement(0, elm, elm.length, true);
				}
				// Tested after backquote stripping, so "Beta`alpha" is recorded as topic "Beta".
				boolean isNewTopic = !topics.contains(topicName);
				if ( isNewTopic ) {
					topics.addElement(topicName);
				}
				// A new sort key gets the next id; an existing one reuses the id held in element 2
				// of indexKey.
				if (!(indexTree.findKey() == Key.FOUND_EXACT)) {
					topicId = ++counter;
					// Label example: the first subtitle "Bar" under a new topic "Foo" reads "Foo,
					// Bar"; a later "Baz" under "Foo" reads as five spaces plus "Baz", indenting
					// it below.
					indexKey.setElement(1, (subtitle == null) ? topicName : (isNewTopic ? topicName + ",  " + subtitle : "     " + subtitle));
					indexKey.setElement(2, topicId);
					indexTree.addKey();
				} else {
					topicId = indexKey.getIntElement(2);
				}
				// A Topic row is added on every accepted call, even when the index row already
				// existed.
				topicKey.setElement(0, topicId);
				topicKey.setElement(1, this.heading);
				topicKey.setElement(2, urlid);
				topicKey.setElement(3, this.anchor);
				topicTree.addKey();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public void initKeyElements() {
		// Index key layout is sort key, display label, topic id; Topic key layout is topic id,
		// heading, url id, anchor.
		indexKeyElements = new KeyElement[3];
		if (collator == null) {
			indexKeyElements[0] = new StringKeyElement();
		} else {
			indexKeyElements[0] = new CollationKeyElement();
		}
		indexKeyElements[1] = new StringKeyElement();
		indexKeyElements[2] = new IntKeyElement();
		topicKeyElements = new KeyElement[4];
		topicKeyElements[0] = new IntKeyElement();
		topicKeyElements[1] = new StringKeyElement();
		topicKeyElements[2] = new IntKeyElement();
		topicKeyElements[3] = new StringKeyElement();
		return;
	}
	
	public void save() {
		try {
			// Both trees are saved before their shared storage is closed.
			indexTree.save();
			topicTree.save();
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public void close() {
		try {
			if (storage != null) {
				storage.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public void open(String docRoot, String baseName) {
		indexPath = docRoot + baseName + "_index.dat";
		try {
			File file = new File(indexPath);
			if (!file.exists()) {
				throw new FileNotFoundException(file.toString());
			} else {
				storage = new Storage(indexPath, 4, false, false);
				initKeyElements();
				indexTree = new BTree(storage, "Index", indexKeyElements, false);
				topicTree = new BTree(storage, "Topic", topicKeyElements, false);
			}
		} catch (FileNotFoundException fnfe) {	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public void create(String docRoot, String baseName) {
		try {
			indexPath = docRoot + baseName + "_index.dat";
			storage = new Storage(indexPath, 4, true, true);
			initKeyElements();
			indexTree = new BTree(storage, "Index", indexKeyElements, true);
			topicTree = new BTree(storage, "Topic", topicKeyElements, true);
			indexKey = indexTree.getKey();
			topicKey = topicTree.getKey();
			topics = new Vector();
			// Starts below zero because set pre-increments before use.
			counter = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
