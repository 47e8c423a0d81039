package org.topbraid.core.io;

/**
 * Stand-in for the host application's file name helpers.
 */
public class Files {

	/**
	 * "data.grddl" gives "data".
	 */
	public static String getFileWithoutExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
}
