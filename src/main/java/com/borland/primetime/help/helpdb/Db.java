package com.borland.primetime.help.helpdb;

/**
 * Contract shared by the help database builders, each backed by one storage file per language and
 * module.
 */
public interface Db {
	abstract void set();
	abstract void initKeyElements();
	abstract void save();
	abstract void close();
	abstract void open(String language, String module);
	abstract void create(String language, String module);
}
