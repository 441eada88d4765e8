/*
 * Singleton that runs a configured control script with start, status, stop or restart as its
 * argument. The script path comes from the sml.support.server.shell system property, falling back
 * to BeanHelper configuration. doShell returns a message when the path is unset or missing and
 * null otherwise, and doOperator runs the script only on null, returning its output or that
 * message.
 */
package org.hw.sml.manager.support.server;

import java.io.File;
import java.util.Arrays;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.tools.Cmds;
import org.hw.sml.support.ioc.BeanHelper;

public class Bootstrap {
	public static final String SHELL="sml.support.server.shell";
	private Bootstrap() {}
	
	private static Bootstrap bootstrap=new Bootstrap();
	
	public static Bootstrap getInstance() {
		return bootstrap;
	}

	public String getShell() {
		String shell=System.getProperty(SHELL);
		if(shell==null) {
			shell=BeanHelper.getValue(SHELL);
		}
		return shell;
	}
	
	public boolean isSupportRestart() {
		if(isConfigShell() && isExistsShell()) {
			return true;
		}
		return false;
	}
	
	public boolean isConfigShell() {
		return SmlTools.isNotEmpty(getShell());
	}
	
	public boolean isExistsShell() {
		return new File(getShell()).exists();
	}
	
	public String doShell() {
		if(!isConfigShell()) {
			return "未配置："+SHELL;
		}
		if(!isExistsShell()) {
			return new StringBuilder("脚本:[").append(getShell()).append("]不存在").toString();
		}
		return null;
	}

	public String start() {
		return doOperator("start");
	}
	
	public String restart() {
		return doOperator("restart");		
	}
	
	public String stop() {
		return doOperator("stop");		
	}
	
	public String doOperator(String type) {
		// Unknown verbs are rejected with a message before the script is checked.
		if(!Arrays.asList("start","status","stop","restart").contains(type)) {
			return "不支持操作："+type;
		}
		String result=doShell();
		if(result==null) {
			Cmds cmds=Cmds.newCmds(getShell()+" "+type).timeout(60).execute();
			result=cmds.getResponse();
		}
		return result;
	}
}
