/*
 * Builds the url list store in docRoot + baseName + "_url.dat". Each set call writes one document
 * into three trees: UrlId maps a url id to its url, jar and title, url maps a url to its jar, and
 * file maps the last path segment to the full url. A fourth tree holds the builder's locale,
 * written once by create and read back by getLocale. save writes all four trees and closes the
 * file.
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
import java.util.Locale;

public class DbUrlList implements Db {
	private String path;
	private KeyElement [] urlKeyElements;
	private KeyElement [] idKeyElements;
	private KeyElement [] fileKeyElements;
	private KeyElement [] localeKeyElements;
	public Key localeKey;
	/**
	 * Written to the file only by create; open does not use it.
	 */
	private Locale locale;
	public Key urlKey;
	public Key idKey;
	public Key fileKey;
	public BTree urlTree;
	public BTree idTree;
	public BTree fileTree;
	public BTree localeTree;
	private Storage storage;
	

	public DbUrlList(Locale locale) {
		this.locale = locale;
	}
	
	public void set() {
	}

	/**
	 * This url id is the same value the index, search and toc builders store in their rows.
	 */
	public void set(int urlid, String url, String jar, String title) {
		try {
			idKey.setElement(0, urlid);
			idKey.setElement(1, url);
			idKey.setElement(2, jar);
			idKey.setElement(3, title);
			idTree.addKey();
			urlKey.setElement(0, url);
			urlKey.setElement(1, jar);
			urlTree.addKey();
			int index = url.lastIndexOf('/');
			// Example: "guide/intro.html" is filed as "intro.html", a url with no slash is filed
			// whole, and one ending in a slash is filed under an empty name.
			fileKey.setElement(0, (index == -1) ? url : url.substring(index + 1));
			fileKey.setElement(1, url);
			fileTree.addKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Returns null when no locale tree is attached or when the lookup or read throws; otherwise
	 * builds the locale from the three strings in localeKey after findKey.
	 */
	public Locale getLocale() {
		Locale rc = null;

		try {
			if (localeTree != null) {
				localeTree.findKey();
				rc = new Locale(localeKey.getStringElement(0), localeKey.getStringElement(1), localeKey.getStringElement(2));
			}
		} catch (Exception e) {
		}
		return rc;
	}

	/**
	 * Stores language, country and variant as three string elements, in the order getLocale reads
	 * them.
	 */
	private void saveLocale() {
		try {	
			localeKey.setElement(0, locale.getLanguage());
			localeKey.setElement(1, locale.getCountry());
			localeKey.setElement(2, locale.getVariant());
			localeTree.addKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initKeyElements() {
		localeKeyElements = new KeyElement[3];
		localeKeyElements[0] = new StringKeyElement();
		localeKeyElements[1] = new StringKeyElement();
		localeKeyElements[2] = new StringKeyElement();
		idKeyElements = new KeyElement[4];
		idKeyElements[0] = new IntKeyElement();
		idKeyElements[1] = new StringKeyElement();
		idKeyElements[2] = new StringKeyElement();
		idKeyElements[3] = new StringKeyElement();
		urlKeyElements = new KeyElement[2];
		urlKeyElements[0] = new StringKeyElement();
		urlKeyElements[1] = new StringKeyElement();
		fileKeyElements = new KeyElement[2];
		fileKeyElements[0] = new StringKeyElement();
		fileKeyElements[1] = new StringKeyElement();
		return;
	}


	public void save() {
		try {
			idTree.save();
			urlTree.save();
			fileTree.save();
			// The locale tree is saved too, so the row written by create reaches the file.
			localeTree.save();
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
		path = docRoot + baseName + "_url.dat";
		try {
			File file = new File(path);
			if (!file.exists()) {
				throw new FileNotFoundException(file.toString());
			} else {
				storage = new Storage(path, 4, false, false);
				initKeyElements();
				localeTree = new BTree(storage, "Locale", localeKeyElements, false);
				idTree = new BTree(storage, "UrlId", idKeyElements, false);
				urlTree = new BTree(storage, "url", urlKeyElements, false);
				fileTree = new BTree(storage, "file", fileKeyElements, false);
				localeKey = localeTree.getKey();
				idKey = idTree.getKey();
				urlKey = urlTree.getKey();
				fileKey = fileTree.getKey();
			}
		} catch (FileNotFoundException fnfe) {	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public void create(String docRoot, String baseName) {
		path = docRoot + baseName + "_url.dat";
		try {
			storage = new Storage(path, 4, true, true);
			initKeyElements();
			localeTree = new BTree(storage, "Locale", localeKeyElements, true);
			idTree = new BTree(storage, "UrlId", idKeyElements, true);
			urlTree = new BTree(storage, "url", urlKeyElements, true);
			fileTree = new BTree(storage, "file", fileKeyElements, true);
			localeKey = localeTree.getKey();
			idKey = idTree.getKey();
			urlKey = urlTree.getKey();
			fileKey = fileTree.getKey();
			// Runs last, once localeKey has been taken from the new locale tree.
			saveLocale();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
