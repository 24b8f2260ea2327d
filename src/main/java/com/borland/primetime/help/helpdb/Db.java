package com.borland.primetime.help.helpdb;

/**
 * Contract shared by the help database builders, each backed by one storage file per doc root and
 * books base name.
 */
public interface Db {
	abstract void set();
	abstract void initKeyElements();
	abstract void save();
	abstract void close();
	abstract void open(String docRoot, String baseName);
	abstract void create(String docRoot, String baseName);
}
