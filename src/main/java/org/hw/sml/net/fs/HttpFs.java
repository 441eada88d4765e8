/*
 * Implements file operations over HTTP by calling endpoints under a base URL that bind derives
 * from the bound URL. Each request goes to "support/<fileType>/..." under that base, where
 * fileType comes from the URL's fileType query parameter. Listing, export, upload, delete and
 * mkdir each build one URL and run a single Https request. JSON replies are parsed with
 * JsonMapperFactory, and del and mkdir turn the reply's boolean "data" field into 1 or 0. No
 * connection or session is kept, so login, cd and disConnect do nothing. bind must run before any
 * request method, because it alone fills urlForHttpPre.
 */
package org.hw.sml.net.fs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.Maps;
import org.hw.sml.tools.Urls;

/**
 * http 协议访问
 * @descrp 请配置url参数中增加fileType参数，默认是file,为类型配置.
 * @eg http://127.0.0.1:8011/sml/home/this?fileType=editor
 */
public class HttpFs extends AFs {

	private String urlForHttpPre;
	/**
	 * Chooses the endpoint family "support/<fileType>/"; bind overwrites this default with the URL
	 * parameter when one is present.
	 */
	private String fileType="file";
	public HttpFs() {
		
	}
	
	@Override
	public String pwd() throws Exception {
		// No remote working directory is tracked, so the current directory is always reported as
		// the fixed relative path.
		return "./";
	}
	
	

	@Override
	public void bind(String url) {
		this.urls=Urls.newUrls(url);
		// The trailing "/web/" lets every other method simply append "support/..." to this prefix.
		this.urlForHttpPre=new StringBuilder(String.valueOf(urls.getSchema())).append("://").append(urls.getHost())
				.append(":").append(urls.getPort()).append("/").append(urls.getPath()).append("/web/").toString();
		this.fileType=urls.get("fileType", "file");
	}

	@Override
	public void login() throws Exception {

	}

	@Override
	public void cd(String filepath) throws Exception {

	}

	@Override
	public void cd() throws Exception {

	}

	@SuppressWarnings("unchecked")
	@Override
	public List<F> lsf(String filepath) throws Exception {
		// The reply is mapped straight into an array of F; the request parameters ask for entries
		// ordered by filename ascending.
		String url=new StringBuilder(String.valueOf(urlForHttpPre)).append("support/").append(fileType).append("/ls?NOWRAPPER=true").toString();
		String res=Https.newGetHttps(url).param("orderName", "filename").param("orderType", "asc").param("filepath", filepath)
		.execute();
		
		return JsonMapperFactory.createJsonMapper().toArray(res, F.class);
	}

	@Override
	public String[] ls() throws Exception {
		return ls("./");
	}

	@Override
	public InputStream get(String filepath) throws Exception {
		final String url=new StringBuilder(String.valueOf(urlForHttpPre)).append("support/").append(fileType).append("/export").toString();
		final Https https=Https.newGetHttps(url).onlyIs().param("filepath", filepath);
		https.execute();
		// The stream is handed to the caller still open after execute, so the caller must close
		// it.
		return https.getInputStream();
	}

	@Override
	public void get(String filepath, OutputStream os) throws Exception {
		InputStream is=get(filepath);
		try {
			// The input is closed in finally even if the copy fails; the caller's output stream is
			// closed afterwards only when the copy completes.
			IOUtils.copy(os,is);
		} finally {
			IOUtils.safeClose(is);
		}
		IOUtils.safeClose(os);
	}

	@Override
	public void put(String filepath, InputStream is) throws Exception {
		// The two-argument upload always asks the server to back up the existing file.
		put(filepath,true,is);
		
	}
	

	public void put(String filepath,boolean backup, InputStream is) throws Exception {
		final String url=new StringBuilder(String.valueOf(urlForHttpPre)).append("support/").append(fileType).append("/uploadForIs").toString();
		// Sends a form POST carrying the backup flag, the stream as body and the target filepath;
		// the reply is not checked.
		Https.newPostFormHttps(url)
		.param("backup", backup)
		.body(is)
		.param("filepath", filepath).execute();
		
	}

	@Override
	public OutputStream put(String filepath) throws Exception {
		// Uploading through a returned output stream is not supported here; callers must use
		// put(String, InputStream).
		throw new IllegalAccessException();
	}

	@Override
	public int del(String filepath) throws Exception {
		String url=new StringBuilder(String.valueOf(urlForHttpPre)).append("support/").append(fileType).append("/del").toString();
		String res=Https.newGetHttps(url)
				.param("authkey", Https.Base64.decodeString("ZWFzdGNvbSEyMyQ="))
				.param("author", Https.Base64.decodeString("aHVhbmd3ZW4="))
				.param("filepath", filepath).execute();
		@SuppressWarnings("unchecked")
		Map<String, Object> result=JsonMapperFactory.createJsonMapper().toObj(res, Map.class);
		// A null reply gives 0, and a "data" value of true gives 1; a missing "data" key makes the
		// Boolean unboxing throw a NullPointerException.
		return result!=null&&(Boolean)result.get("data")?1:0;
	}

	@Override
	public int delDir(String filepath) throws Exception {
		// Directories are removed through the same endpoint as files.
		return del(filepath);
	}

	@Override
	public int mkdir(String filepath) throws Exception {
		String url=new StringBuilder(String.valueOf(urlForHttpPre)).append("support/").append(fileType).append("/mkdir").toString();
		// Splits the path at its last slash: "/a/b/c" gives parent "/a/b" and dir "/c", with the
		// slash kept on dir. A path without any slash makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		String fp=filepath.substring(0, filepath.lastIndexOf("/"));
		String dir=filepath.substring(filepath.lastIndexOf("/"));
		
		// Unlike the other calls, mkdir sends its fields as a JSON body instead of query
		// parameters.
		String res=Https.newPostBodyHttps(url)
				.body(JsonMapperFactory.createJsonMapper().toJson(Maps.newMap("authkey", Https.Base64.decodeString("ZWFzdGNvbSEyMyQ="), 
		"author", Https.Base64.decodeString("aHVhbmd3ZW4="), "dir", dir,"filepath",fp)))
		.execute();
		@SuppressWarnings("unchecked")
		Map<String, Object> result=JsonMapperFactory.createJsonMapper().toObj(res, Map.class);
		return result!=null&&(Boolean)result.get("data")?1:0;
	}

	@Override
	public Object getClient() {
		return null;
	}

	@Override
	public void disConnect() {
	}

	@Override
	public boolean rename(String filepath, String oriname, String targetfilename) throws Exception {
		// Renaming is not supported over HTTP, so this always reports failure without sending a
		// request.
		return false;
	}


	@Override
	public String cmd(String execute) throws Exception {
		// This endpoint sits outside the fileType family; the command text goes to it unchanged as
		// the POST body.
		String url=new StringBuilder(String.valueOf(urlForHttpPre)).append("support/bsh/testBashEval").toString();
		
		String res=Https.newPostBodyHttps(url)
				.body(execute)
		.execute();
		@SuppressWarnings("unchecked")
		Map<String, Object> result=JsonMapperFactory.createJsonMapper().toObj(res, Map.class);
		// Returns the string form of the reply's "data" field, or null when the reply parses to
		// null.
		return result!=null?result.get("data").toString():null;
	}
	
	
}
