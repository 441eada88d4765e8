/*
 * Builds log message strings for one network endpoint, each starting with the protocol type given
 * at construction; the listener text also carries the bind address and is reused as the start of
 * the bind error message.
 */
package org.hw.sml.net.util;

public class NetMessages {
	
	private String type;
	
	private String bindAddr;
	
	public NetMessages(String type, String bindAddr) {
		super();
		this.type = type;
		this.bindAddr = bindAddr;
	}

	public String listener(){
		return String.format("%s://%s lisener", type,bindAddr);
	}
	
	public String bindError(Exception e){
		return String.format(listener()+" error[%s]", e.getMessage());
	}
	
	public String connect(String remoteAddr){
		return String.format("%s %s connected!", type,remoteAddr);
	}
	
	public String close(String remoteAddr,int size){
		return String.format("%s %s closed! total[%d]", type,remoteAddr,size);
	}
	
	public String error(String remoteAddr,Exception e){
		return String.format("%s %s error:[%s]", type,remoteAddr,e.getMessage());
	}
	
	/**
	 * Only the type and the rejected ip appear here; the bind address is not included.
	 */
	public String reject(String ip){
		return String.format("%s reject:[%s]", type,ip);
	}
}
