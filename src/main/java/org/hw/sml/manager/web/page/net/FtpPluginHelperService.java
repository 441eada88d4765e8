package org.hw.sml.manager.web.page.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.sml.net.fs.F;
import org.hw.sml.net.fs.Fs;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

@Bean("ftp-plugin-helper-service")
public class FtpPluginHelperService {

	public List<Map<String, Object>> ls(String url, String orderName, String orderType) throws Exception {
		List<Map<String, Object>> result = MapUtils.newArrayList();
		List<Map<String, Object>> dirs = MapUtils.newArrayList();
		List<Map<String, Object>> files = MapUtils.newArrayList();
		Fs fs = null;
		try {
			fs = Fs.FsFactory.createFs(url);
			fs.login();
			List<F> f = fs.lsf(fs.getUrls().getPath()==null?"":fs.getUrls().getPrePath());
			for (F file : f) {
				Map<String, Object> subResult = MapUtils.newHashMap();
				subResult.put("fileType", file.getFileType() == F.FT.file ? "file"
						: "dir");
				subResult.put("length", file.getLength());
				subResult.put("filename", file.getFilename());
				subResult.put("filepath", file.getFilepath());
				subResult.put("lasttime", file.getLasttime() == null ? null : DateTools.sdf_mi()
						.format(file.getLasttime()));
				if (file.getFileType() == F.FT.file)
					files.add(subResult);
				else
					dirs.add(subResult);
			}
			MapUtils.sort(dirs, orderName, orderType);
			MapUtils.sort(files,orderName,orderType);
			result.addAll(dirs);
			result.addAll(files);
			return result;
		} catch (Exception e) {
			throw  e;
		} finally {
			if (fs != null)
				fs.disConnect();
		}
	}

	public void transOutputStream(String url, OutputStream os) throws Exception {
		Fs ftps = null;
		try {
			ftps = Fs.FsFactory.createFs(url);
			ftps.login();
			ftps.get(ftps.getUrls().getPath(), os);
			
		} catch (Exception e) {
			throw  e;
		} finally {
			if (ftps != null)
				ftps.disConnect();
		}
		
	}

	public InputStream get(String url) throws Exception {
		Fs fs = null;
		try {
			fs = Fs.FsFactory.createFs(url);
			fs.login();
			return fs.get(fs.getUrls().getPath());
		} catch (Exception e) {
			throw  e;
		} finally {
			if (fs != null)
				fs.disConnect();
		}
		
	}
	
	public void up(String ftpUrl, InputStream is) throws Exception {
		Fs fs = null;
		try {
			fs = Fs.FsFactory.createFs(ftpUrl);
			fs.login();
			fs.put(fs.getUrls().getPath(), is);
		} catch (Exception e) {
			throw  e;
		} finally {
			if (fs != null)
				fs.disConnect();
		}
	}
	
	public boolean del(String ftpUrl) throws Exception {
		Fs ftps = null;
		try {
			ftps = Fs.FsFactory.createFs(ftpUrl);
			ftps.login();
			return ftps.del(ftps.getUrls().getPath())>0;
		} catch (Exception e) {
			throw  e;
		} finally {
			if (ftps != null)
				ftps.disConnect();
		}
	}
	
	public void updateFile(String newFilename, String ftpUrl,
			InputStream is) throws Exception {
		Urls urls = Urls.newFtpUrls(ftpUrl);
		Fs ftps = null; 
		try {
			ftps = Fs.FsFactory.createFs(ftpUrl);
			ftps.login();
			ftps.rename(ftps.getUrls().getPrePath(),urls.getLastPath(), urls.getLastPath()+"."+DateTools.getFormatTime(new Date(), "yyyyMMddHHmmss"));
			ftps.put(urls.getPrePath()+"/"+newFilename, is);
		} catch (Exception e) {
			throw  e;
		} finally {
			if (ftps != null)
				ftps.disConnect();
		}
	}

	
	public boolean mkdir(String filepath) throws Exception {
		Fs ftps = null;
		try {
			ftps = Fs.FsFactory.createFs(filepath);
			ftps.login();
			ftps.mkdir(ftps.getUrls().getPath());
		} catch (Exception e) {
			throw  e;
		} finally {
			if (ftps != null)
				ftps.disConnect();
		}
		return true;
	}
	
	public boolean mkfile(String filepath) throws Exception {
		Fs ftps = null;
		try {
			ftps = Fs.FsFactory.createFs(filepath);
			ftps.login();
			ftps.put(ftps.getUrls().getPath(), new ByteArrayInputStream(new byte[0]));
		} catch (Exception e) {
			throw  e;
		} finally {
			if (ftps != null)
				ftps.disConnect();
		}
		return true;
	}
	
}
