/*
 * Shared base for file-system back ends bound to a URL. It builds name lists and full-path lists
 * on top of each subclass's lsf, then filters them by the URL's last path segment, taken as a
 * regex. When the prefix path holds braces and a directory strategy is set, the strategy first
 * expands it into several directories. Subclasses fill urls in bind and dirStrategy in login, so
 * list needs bind first, and without a strategy no brace expansion happens.
 */
package org.hw.sml.net.fs;

import java.util.List;
import java.util.regex.Matcher;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.net.Ftps;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

public abstract class AFs implements Fs {

	protected Ftps.DirStrategy dirStrategy;
	protected Urls urls;

	@Override
	public Urls getUrls() {
		return this.urls;
	}

	/**
	 * The URL of an entry listed in dir: the bound URL's path gives way to dir and the name; its query stays.
	 */
	protected String entryUrl(String dir, String name) {
		return urls.getUrl().replaceFirst("^(\\w+://[^/?]*)[^?]*", "$1/" + Matcher.quoteReplacement(dir + (dir.isEmpty() || dir.endsWith("/") ? "" : "/") + name));
	}

	@Override
	public String[] ls(String filepath) throws Exception {
		List<String> result = MapUtils.newArrayList();
		for(F f : lsf(filepath)) {
			result.add(f.getFilename());
		}
		return result.toArray(new String[result.size()]);
	}

	@Override
	public List<String> list(String[] filepaths) throws Exception {
        List<String> result = MapUtils.newArrayList();
        for (String filepath : filepaths) {
        	for(String fn : ls(filepath)) {
            	// Joins each name to its directory with exactly one slash, so "/a" and "/a/" both
            	// give "/a/x".
            	result.add(filepath + (filepath.endsWith("/") ? "" : "/") + fn);
        	}
        }
        return result;
	}

	@Override
	public List<String> list() throws Exception {
        String[] filepaths = new String[]{urls.getPrePath()};
        // 参数prePath里含有{}替换
        if (dirStrategy != null && urls.getPrePath() != null && urls.getPrePath().contains("{") && urls.getPrePath().contains("}")) {
        	filepaths = dirStrategy.getDir(urls.getPrePath(), urls.getParams());
        }
        List<String> result = MapUtils.newArrayList();
        List<String> temps = this.list(filepaths);
        for(String temp : temps) {
        	// Only the part after the last slash is tested, and it must match the whole lastPath
        	// regex.
        	String filename = temp.substring(temp.lastIndexOf("/") + 1);
        	if(filename.matches(urls.getLastPath())) {
        		result.add(temp);
        	}
        }
        return result;
	}
	
	@Override
	public Ftps.DirStrategy getDirStrategy() {
		return this.dirStrategy;
	}
	
	@Override
	public FsType fsType() {
		// valueOf is case-sensitive, so a schema that is not exactly one of the lower-case enum
		// names throws IllegalArgumentException.
		return FsType.valueOf(urls.getSchema());
	}
	
	public static String buildFilepath(String filedir, String name) {
		// ("/d", "") gives "/d"; ("/d", "x") and ("/d/", "x") both give "/d/x".
		if(SmlTools.isEmpty(name)) {
			return filedir;
		}
		return filedir + (filedir.endsWith("/") ? "" : "/") + name;
	}

	@Override
	public String cmd(String execute) throws Exception {
		// Back ends without a command channel return null.
		return null;
	}
}
