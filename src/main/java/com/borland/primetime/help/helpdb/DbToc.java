/*
 * Builds the table-of-contents store in docRoot + baseName + "_toc.dat" as four B-trees keyed by a
 * node id: Topic maps name to id, Id maps id to name, ChildList holds parent-to-child rows, and
 * Url maps id to url id and anchor. create writes a root node with id 0; each set call then adds a
 * node at a given depth and links it under the latest node one level up, using levelIds as the
 * current path. Nodes therefore have to arrive in depth-first order. save writes all four trees
 * and closes the file.
 */
package com.borland.primetime.help.helpdb;

import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.IntKeyElement;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.dataset.db.KeyElement;
import com.borland.primetime.help.dataset.db.Storage;
import com.borland.primetime.help.dataset.db.StringKeyElement;

import java.io.File;
import java.io.FileNotFoundException;

public class DbToc implements Db {
	public int counter;
	/**
	 * Id of the most recent node at each depth, slot 0 being the root; deeper slots keep older ids
	 * until overwritten.
	 */
	private int [] levelIds;
	private String tocPath;
	private String topicName;
	private String anchor;
	private KeyElement [] idKeyElements;
	private KeyElement [] topicKeyElements;
	private KeyElement [] childKeyElements;
	private KeyElement [] urlKeyElements;
	public Key topicKey;
	public Key childKey;
	public Key urlKey;
	public Key idKey;
	public BTree topicTree;
	public BTree childTree;
	public BTree urlTree;
	public BTree idTree;
	private Storage storage;

	public DbToc() {
	}

	/**
	 * The root takes id 0 and has url id 1 with an empty anchor; its -1 child row marks the start
	 * of its child list.
	 */
	public void setRootNode() {
		try {
			String rootName = "JBuilder Help";
			topicKey.setElement(0, rootName);
			topicKey.setElement(1, counter);
			topicTree.addKey();
			idKey.setElement(0, counter);
			idKey.setElement(1, rootName);
			idTree.addKey();
			childKey.setElement(0, counter);
			childKey.setElement(1, -1);
			childTree.addKey();
			urlKey.setElement(0, counter);
			urlKey.setElement(1, 1);
			urlKey.setElement(2, "");
			urlTree.addKey();
			// The root sits at depth 0 so that depth-1 nodes attach to it.
			levelIds[0] = counter;
			counter++;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	
	/**
	 * Links child under the node recorded at level - 1; level must be 1 to 7, since levelIds has 8
	 * slots and set writes slot level first.
	 */
	private void addChild(int level, int child) {
		try {
			int parentId = levelIds[level - 1]; 
			childKey.setElement(0, parentId);
			// Element 1 still holds -1 from the marker row just written in set, so this finds the
			// parent's (parentId, -1) marker; if that row is absent, no link is added.
			if (childTree.findKey() == Key.FOUND_EXACT) {
				childKey.setElement(1, child);
				childTree.addKey();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public void set() {
	}

	public void set(char[] newTopic, int length, char[] newAnchor, int anchorLength, int level, int urlid) {
		try {
			if (length > 0) {
				topicName = new String(newTopic, 0, length); 
				if (anchorLength > 0) {
					anchor = new String(newAnchor, 0, anchorLength);
				} else {
					anchor = "";
				}
				topicKey.setElement(0, topicName);
				// pad duplicate topic names with spaces to keep them unique
				while (topicTree.findKey() == Key.FOUND_EXACT) {
					// Example: a second "Intro" is stored as "Intro " and a third as "Intro  ";
					// the padded name also goes into the Id tree.
					topicName += " ";
					topicKey.setElement(0, topicName);
				}
				topicKey.setElement(1, counter);
				topicTree.addKey();
				idKey.setElement(0, counter);
				idKey.setElement(1, topicName);
				idTree.addKey();
				childKey.setElement(0, counter);
				childKey.setElement(1, -1);
				childTree.addKey();
				urlKey.setElement(0, counter);
				urlKey.setElement(1, urlid);
				urlKey.setElement(2, anchor);
				urlTree.addKey();
				// Recorded before addChild so that later, deeper nodes find this one as their
				// parent.
				levelIds[level] = counter;
				// Trace: root 0; "A" at level 1 gets id 1 and row (0,1); "B" at level 2 gets id 2
				// and row (1,2); "C" at level 1 gets id 3 and row (0,3).
				addChild(level, counter);
				counter++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public void initKeyElements() {
		topicKeyElements = new KeyElement[2];
		topicKeyElements[0] = new StringKeyElement();
		topicKeyElements[1] = new IntKeyElement();
		idKeyElements = new KeyElement[2];
		idKeyElements[0] = new IntKeyElement();
		idKeyElements[1] = new StringKeyElement();
		childKeyElements = new KeyElement[2];
		childKeyElements[0] = new IntKeyElement();
		childKeyElements[1] = new IntKeyElement();
		urlKeyElements = new KeyElement[3];
		urlKeyElements[0] = new IntKeyElement();
		urlKeyElements[1] = new IntKeyElement();
		urlKeyElements[2] = new StringKeyElement();
		return;
	}

	public void save() {
		try {
			topicTree.save();
			idTree.save();
			childTree.save();
			urlTree.save();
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
		tocPath = docRoot + baseName + "_toc.dat";
		try {
			File file = new File(tocPath);
			if (!file.exists()) {
				throw new FileNotFoundException(file.toString());
			} else {
				storage = new Storage(tocPath, 4, false, false);
				initKeyElements();
				topicTree = new BTree(storage, "Topic", topicKeyElements, false);
				idTree = new BTree(storage, "Id", idKeyElements, false);
				childTree = new BTree(storage, "ChildList", childKeyElements, false);
				urlTree = new BTree(storage, "Url", urlKeyElements, false);
				// open does not allocate levelIds, so adding nodes with set needs create to have
				// run.
				topicKey = topicTree.getKey();
				idKey = idTree.getKey();
				childKey = childTree.getKey();
				urlKey = urlTree.getKey();
			}
		} catch (FileNotFoundException fnfe) {	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public void create(String docRoot, String baseName) {
		tocPath = docRoot + baseName + "_toc.dat";
		try {
			storage = new Storage(tocPath, 4, true, true);
			initKeyElements();
			topicTree = new BTree(storage, "Topic", topicKeyElements, true);
			idTree = new BTree(storage, "Id", idKeyElements, true);
			childTree = new BTree(storage, "ChildList", childKeyElements, true);
			urlTree = new BTree(storage, "Url", urlKeyElements, true);
			topicKey = topicTree.getKey();
			idKey = idTree.getKey();
			childKey = childTree.getKey();
			urlKey = urlTree.getKey();
			// Every depth starts at -1 until setRootNode and set fill it.
			levelIds = new int[8];
			for (int level = 0; level < 8; level++ ) {
				levelIds[level] = -1;
			}
			// The root takes id 0; set then numbers nodes from 1 in call order.
			counter = 0;
			setRootNode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
