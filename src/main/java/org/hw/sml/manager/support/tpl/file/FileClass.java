/*
 * Reads a classpath resource as UTF-8 text, turning ${project1. placeholders into ${project.; an
 * IOException yields an empty string.
 */
package org.hw.sml.manager.support.tpl.file;

import java.io.IOException;

import org.hw.sml.tools.IOUtils;

public class FileClass {

	public static String getText(String path)
	{
		try {
			return IOUtils.toString(FileClass.class.getResourceAsStream(path),"utf8").replace("${project1.","${project.");
		} catch (IOException e) {
			
		}
		return "";
	}
}
