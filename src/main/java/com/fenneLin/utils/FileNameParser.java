/*
 * Splits a path at its last '/' once, in the constructor. Name and Ext split the remainder at its
 * last '.'. For "a/b/c.tar.gz": Path is "a/b/", NameAndExt "c.tar.gz", Name "c.tar", Ext "gz".
 */
package com.fenneLin.utils;

/**
 * Splits a file path: Path() is the folder with its trailing '/', Name() the file name without
 * extension, Ext() the extension without the dot.
 */
public class FileNameParser {
	private final String path;
	private final String nameAndExt;

	public FileNameParser(String path) {
		this.path = GetPath(path);
		// Whatever follows the last '/', so a path ending in '/' gives an empty name.
		this.nameAndExt = path.substring(this.path.length());
	}

	public String Path() {
		return path;
	}

	public String NameAndExt() {
		return nameAndExt;
	}

	public String Name() {
		int dot = nameAndExt.lastIndexOf('.');
		return dot == -1 ? nameAndExt : nameAndExt.substring(0, dot);
	}

	public String Ext() {
		int dot = nameAndExt.lastIndexOf('.');
		return dot == -1 ? "" : nameAndExt.substring(dot + 1);
	}

	public static String GetPath(String path) {
		// With no '/', lastIndexOf gives -1, so the result is "".
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** The name of the folder that holds the file: "a/book1/3.ibe" gives "book1". */
	public static String GetParentPathSimpleName(String path) {
		String folder = GetPath(path);
		if (folder.length() == 0)
			return "";
		// Drops the trailing '/' so the next lastIndexOf finds the separator before the folder
		// name; a bare "x/y" has none and gives the whole "x".
		folder = folder.substring(0, folder.length() - 1);
		return folder.substring(folder.lastIndexOf('/') + 1);
	}
}
