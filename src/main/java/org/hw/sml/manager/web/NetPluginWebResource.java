package org.hw.sml.manager.web;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.hw.sml.manager.model.Downloader;
import org.hw.sml.manager.model.Uploader;
import org.hw.sml.manager.support.SmlSupportAssister;
import org.hw.sml.manager.support.tools.Cmds;
import org.hw.sml.manager.web.page.net.FtpPluginHelperService;
import org.hw.sml.rest.annotation.Body;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.support.security.CyptoUtils;
import org.hw.sml.tools.Assert;
import org.hw.sml.tools.Urls;
import org.hw.sml.tools.WebTools;

@Bean("net-plugin-web-resource")
@SmlResource("web/support")
public class NetPluginWebResource {

	@Inject("ftp-plugin-helper-service")
	private FtpPluginHelperService ftpPluginHelperService;
	
	@Inject
	private SmlSupportAssister smlSupportAssister;
	
	@SmlResource("ftp/ls")
	public Object ls(@Param("filepath")String ftpUrl,@Param(value="orderName",defaultValue="filename")String orderName,@Param(value = "orderType",defaultValue = "asc")String orderType) {
		try {
			return WebTools.buildResult(ftpPluginHelperService.ls(ftpUrl,orderName,orderType));
		} catch (Exception e) {
			return WebTools.buildErrResult(e.getMessage());
		}
	}
	
	@SmlResource("ftp/show")
	public Downloader show(@Param("filepath")String ftpUrl) throws Exception {
		Downloader.ShowDownloader downloader = new Downloader.ShowDownloader() {
			@Override
			public void execute() throws Exception {
				ftpPluginHelperService.transOutputStream(ftpUrl, getOs());
			}
		};
		downloader.setProduces("text/plain");
		return downloader;
	}
	
	@SmlResource("ftp/export")
	public Downloader down(@Param("filepath")String ftpUrl) throws Exception {
		return new Downloader(Urls.newFtpUrls(ftpUrl).getLastPath()) {
			@Override
			public void execute() throws Exception {
				ftpPluginHelperService.transOutputStream(ftpUrl,getOs());
			}
		};
	}
	
	@SmlResource("ftp/del")
	public Object del(@Param("filepath")String ftpUrl,@Param("authkey")String authkey,@Param("author")String author) throws Exception {
		Assert.notNull(authkey, "authkey is null");
		Assert.notNull(author, "author is null");
		String authtoken = CyptoUtils.encode(authkey, author);
		smlSupportAssister.authForCheck(authtoken);
		return WebTools.buildResult(ftpPluginHelperService.del(ftpUrl));
	}

	@SmlResource("ftp/update")
	public void update(@Body Map<String,String> requestParams) throws Exception {
		String authkey = requestParams.get("authkey");
		String author = requestParams.get("author");
		String authtoken = CyptoUtils.encode(authkey, author);
		smlSupportAssister.authForCheck(authtoken);
		String filepath = requestParams.get("filepath");
		String newFilename = requestParams.get("filename");
		String filecontent = requestParams.get("filecontent");
		ftpPluginHelperService.updateFile(newFilename, filepath,new ByteArrayInputStream(filecontent.getBytes("utf-8")));
	}
	
	@SmlResource("ftp/upload")
	public void up(Uploader uploader) throws Exception {
		check(uploader.getFields());
		InputStream is = uploader.getIs();
		String fileName = uploader.getFilename();
		String filepath = uploader.getFields().get("filepath");
		filepath += "/" + fileName;
		ftpPluginHelperService.up(filepath, is);
	}
	
	@SmlResource("ftp/uploadForIs")
	public void uploadForIs(@Param("filepath") String filepath,InputStream is) throws Exception {
		ftpPluginHelperService.up(filepath, is);
	}
	
	@SmlResource("/ftp/mkdir")
	public Object mkdir(Map<String, String> requestParams) throws Exception {
		check(requestParams);
		String filepath = requestParams.get("filepath");
		String dir = requestParams.get("dir");
		filepath+=filepath.endsWith("/") ? "" : "/";
		filepath+=dir;
		boolean flag = ftpPluginHelperService.mkdir(filepath);
		return WebTools.buildResult(flag);
	}
	
	@SmlResource("/ftp/mkfile")
	public Object mkfile(Map<String, String> requestParams) throws Exception {
		check(requestParams);
		String filepath = requestParams.get("filepath");
		String dir = requestParams.get("file");
		filepath+=filepath.endsWith("/") ? "" : "/";
		filepath+=dir;
		boolean flag = ftpPluginHelperService.mkfile(filepath);
		return WebTools.buildResult(flag);
	}
	
	/**
	 * the type "file" of HttpFs: plain paths of this machine, answered as their ftp counterparts
	 */
	@SmlResource("file/ls")
	public Object fileLs(@Param("filepath")String filepath,@Param(value="orderName",defaultValue="filename")String orderName,@Param(value = "orderType",defaultValue = "asc")String orderType) {
		return ls("file://"+filepath+"/",orderName,orderType);
	}

	@SmlResource("file/export")
	public Downloader fileDown(@Param("filepath")String filepath) throws Exception {
		return down("file://"+filepath);
	}

	@SmlResource("file/del")
	public Object fileDel(@Param("filepath")String filepath,@Param("authkey")String authkey,@Param("author")String author) throws Exception {
		return del("file://"+filepath,authkey,author);
	}

	@SmlResource("file/uploadForIs")
	public void fileUploadForIs(@Param("filepath") String filepath,InputStream is) throws Exception {
		uploadForIs("file://"+filepath,is);
	}

	@SmlResource("file/mkdir")
	public Object fileMkdir(Map<String, String> requestParams) throws Exception {
		requestParams.put("filepath","file://"+requestParams.get("filepath"));
		return mkdir(requestParams);
	}

	/**
	 * runs the posted shell script on this machine (HttpFs.cmd) and answers its output
	 */
	@SmlResource("bsh/testBashEval")
	public Object testBashEval(@Body String script) {
		return WebTools.buildResult(Cmds.newCmds(script).execute().getResponse());
	}

	private void check(Map<String, String> requestParams){
		String authkey = requestParams.get("authkey");
		String author = requestParams.get("author");
		String authtoken = CyptoUtils.encode(authkey, author);
		smlSupportAssister.authForCheck(authtoken);
	}
}
