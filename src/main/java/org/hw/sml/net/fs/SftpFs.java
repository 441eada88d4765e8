/*
 * Implements file operations over SFTP with JSch. bind only parses and stores the URL. login uses
 * the URL's user, password, host and port to open a session and one sftp channel. Every file
 * operation delegates to that single ChannelSftp, so login must be called before them, and
 * disConnect closes the channel and then the session. Host keys are checked against
 * ~/.ssh/known_hosts when that file exists, and StrictHostKeyChecking defaults to "yes" unless the
 * URL overrides it.
 */
package org.hw.sml.net.fs;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.net.Ftps;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

/**
 * sftp
 *
 */
public class SftpFs extends AFs {

	/**
	 * Kept alongside the channel so disConnect can close the underlying SSH session as well.
	 */
	Session session;
	private ChannelSftp sftpClient;
	public SftpFs() {
		
	}

	@Override
	public void login() throws Exception {
		// The inherited directory strategy is replaced only when the URL names one; otherwise it
		// is left untouched.
		if(urls.getParams().containsKey("dirStrategy")){
			this.dirStrategy=Ftps.dirStrategys.get(MapUtils.getString(urls.getParams(), "dirStrategy", "default"));
		}
		
		JSch jsch = new JSch();
		File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
		// When no known_hosts file exists and strict checking stays "yes", connecting to a host
		// whose key is unknown fails.
		if (knownHosts.isFile()) {
			jsch.setKnownHosts(knownHosts.getAbsolutePath());
		}
		session = jsch.getSession(urls.getUsername(), urls.getHost(), urls.getPort());
		session.setPassword(urls.getPassword());
		Properties sshConfig = new Properties();
		sshConfig.put("StrictHostKeyChecking", urls.get("StrictHostKeyChecking", "yes"));
		session.setConfig(sshConfig);
		session.connect();
		Channel channel = session.openChannel("sftp");
		channel.connect();
		sftpClient = (ChannelSftp) channel;
	}
	
	@Override
	public void cd() throws Exception {
		if(SmlTools.isNotEmpty(urls.getPrePath())){
			cd(urls.getPrePath());
		}
	}
	
	@Override
	public void cd(String path) throws Exception{
		sftpClient.cd(path);
	}

	@Override
	public String[] ls() throws Exception {
		// Listing starts at the URL's prefix path when one is set, and falls back to the channel's
		// current directory otherwise.
		String filepath=SmlTools.isNotEmpty(urls.getPrePath())?urls.getPrePath():pwd();
		return ls(filepath);
	}

	@Override
	public InputStream get(String filepath) throws Exception {
		return sftpClient.get(filepath);
	}
	
	@Override
	public void get(String filepath, OutputStream os) throws Exception {
		sftpClient.get(filepath, os);
	}
	
	@Override
	public void disConnect() {
		if (sftpClient != null) {
			sftpClient.quit();
		}
		if (session != null) {
			session.disconnect();
		}
		
	}
	
	@Override
	public void bind(String url) {
		this.urls=Urls.newUrls(url);
		
	}

	@Override
	public String pwd() throws Exception {
		return sftpClient.pwd();
	}

	@Override
	public void put(String filepath, InputStream is) throws Exception {
		// Bare relative names are made explicit: "a.txt" becomes "./a.txt", while "/x" and "./x"
		// pass through unchanged.
		if(!filepath.startsWith("/")&&!filepath.startsWith(".")){
			filepath=new StringBuilder("./").append(filepath).toString();
		}
		sftpClient.put(is, filepath);
		// The input is closed only after a successful upload; if put throws, the stream stays
		// open.
		IOUtils.safeClose(is);
	}

	@Override
	public OutputStream put(String filepath) throws Exception {
		// With JSch the upload completes only when the caller closes the returned stream.
		return sftpClient.put(filepath);
	}

	@Override
	public Object getClient() {
		return this.sftpClient;
	}

	@Override
	public int del(String filepath) throws Exception {
		sftpClient.rm(filepath);
		// Always returns 1; a failed removal surfaces as an SftpException instead of a count.
		return 1;
	}

	@Override
	public int delDir(String filepath) throws Exception {
		sftpClient.rmdir(filepath);
        return 1;
	}

	@Override
	public int mkdir(String filepath) throws Exception {
		sftpClient.mkdir(filepath);
        // Success returns 0, unlike del and delDir; failures throw.
        return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<F> lsf(String filepath) throws Exception {
		List<F> result=MapUtils.newArrayList();
		Vector<ChannelSftp.LsEntry> fs=null;
		// A null or empty path lists the current directory.
		if(SmlTools.isEmpty(filepath)){
			filepath="./";
		}
		fs=sftpClient.ls(filepath);
		for(ChannelSftp.LsEntry ff:fs){
			F f=new F();
			// The self and parent entries are skipped, so only real children are returned.
			if(ff.getFilename().equals(".")||ff.getFilename().equals("..")) continue;
			f.setFilename(ff.getFilename());
			f.setFileType(ff.getAttrs().isDir()?F.FT.dir:F.FT.file);
			// SFTP reports modification time in seconds; the long multiply turns it into
			// milliseconds without int overflow, e.g. 1000 becomes 1000000.
			f.setLasttime(new Date(ff.getAttrs().getMTime()*1000L));
			f.setLength(ff.getAttrs().getSize());
			f.setFilepath(entryUrl(filepath, ff.getFilename()));
			f.setPerm(ff.getAttrs().getPermissionsString());
			result.add(f);
		}
		return result;
	}

	@Override
	public boolean rename(String filepath, String oriname, String targetfilename) throws SftpException {
		// The old and new names are each joined to the same directory, so this renames an entry in
		// place. It returns true, and failures throw.
		sftpClient.rename(buildFilepath(filepath, oriname), buildFilepath(filepath, targetfilename));
		return true;
	}
	


}
