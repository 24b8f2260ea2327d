/*
 * Builds the full-text search store in docRoot + baseName + "_search.dat". The Token tree gives
 * each distinct word a numeric id plus its first-seen spelling, and the UrlId tree gets one (token
 * id, url id) row per accepted call. create loads the stop-word list and creates both trees; set
 * is then called per word, and save writes both trees and closes the file. Words found in the stop
 * list are never stored.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.RuleBasedCollator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class DbSearch implements Db {
	/**
	 * Last token id handed out; create sets -1 so the first word gets id 0.
	 */
	public int counter;
	private int tokenId;
	private String searchPath;
	private String token;
	private KeyElement [] tokenKeyElements;
	private KeyElement [] urlidKeyElements;
	private Key tokenKey;
	private Key urlidKey;
	public BTree tokenTree;
	public BTree urlidTree;
	public RuleBasedCollator collator;
	private Vector exclusions;
	private Storage storage;
	private Locale locale;

	public DbSearch(RuleBasedCollator collator, Locale locale) {
		this.collator = collator;
		this.locale = locale;
	}
	
	/**
	 * Stop words are lowercased when loaded, so the match ignores case: "The" is excluded if the
	 * file lists "the".
	 */
	boolean isExcluded(String token) {
		return exclusions.contains(token.toLowerCase());
	}

	/**
	 * Loads stop words from the file docRoot + "exclusions." + the locale's language code. Only
	 * the property values are used; a missing file leaves the set empty.
	 */
	public void fillExclusionSet(String docRoot) {
		exclusions = new Vector();
		String extension = "exclusions." + locale.getLanguage();
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(docRoot + extension));
			for (Enumeration e = prop.keys(); e.hasMoreElements(); ) {
				// Property keys are ignored; each value is one stop word.
				String excl = (String)prop.get(e.nextElement());
				exclusions.addElement(excl.toLowerCase());
			}
		} catch (FileNotFoundException fnfe) {	
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	} 
	
	public void set() {
	}
	
	public void set(char[] token, int length, int urlid) {
		byte[] elm;
		
		try {
			if (length > 0) {
				// Trimmed after cutting length characters, so " word " and "word" map to the same
				// token.
				this.token = new String(token, 0, length).trim();

				if (!isExcluded(this.token)) {
					// With no collator, "Java" and "java" share one key; element 1 keeps whichever
					// spelling came first.
					if (collator == null) {
						tokenKey.setElement(0, this.token.toLowerCase());
					} else {
						elm = collator.getCollationKey(this.token).toByteArray();
						tokenKey.setElement(0, elm, elm.length, true);
					}
					// A known word reuses the id held in element 2; a new one gets the next id.
					if (tokenTree.findKey() == Key.FOUND_EXACT) {
						tokenId = tokenKey.getIntElement(2);
					} else {
						tokenId = ++counter;
						tokenKey.setElement(1, this.token);
						tokenKey.setElement(2, tokenId);
						tokenTree.addKey();
					}
					// Written on every accepted call, linking this token id to the page's url id.
					urlidKey.setElement(0, tokenId);
					urlidKey.setElement(1, urlid);
					urlidTree.addKey();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public void initKeyElements() {
		// Token key layout is sort key, spelling, id; UrlId key layout is token id, url id.
		tokenKeyElements = new KeyElement[3];
		if (collator == null) {
			tokenKeyElements[0] = new StringKeyElement();
		} else {
			tokenKeyElements[0] = new CollationKeyElement();
		}
		tokenKeyElements[1] = new StringKeyElement();
		tokenKeyElements[2] = new IntKeyElement();
		urlidKeyElements = new KeyElement[2];
		urlidKeyElements[0] = new IntKeyElement();
		urlidKeyElements[1] = new IntKeyElement();
		return;
	}
	
	public void save() {
		try {
			tokenTree.save();
			urlidTree.save();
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
		searchPath = docRoot + baseName + "_search.dat";
		try {
			File file = new File(searchPath);
			if (!file.exists()) {
				throw new FileNotFoundException(file.toString());
			} else {
				storage = new Storage(searchPath, 4, false, false);
				initKeyElements();
				tokenTree = new BTree(storage, "Token", tokenKeyElements, false);
				urlidTree = new BTree(storage, "UrlId", urlidKeyElements, false);
			}
		} catch (FileNotFoundException fnfe) {	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public void create(String docRoot, String baseName) {
		try {
			// Must run before set, which reads the stop-word list.
			fillExclusionSet(docRoot);
			searchPath = docRoot + baseName + "_search.dat";
			storage = new Storage(searchPath, 4, true, true);
			initKeyElements();
			tokenTree = new BTree(storage, "Token", tokenKeyElements, true);
			urlidTree = new BTree(storage, "UrlId", urlidKeyElements, true);
			tokenKey = tokenTree.getKey();
			urlidKey = urlidTree.getKey();
			counter = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
