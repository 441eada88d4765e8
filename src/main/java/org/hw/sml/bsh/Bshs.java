/*
 * Static holder for one SmlBshService; registerBsh must be called before getBean, which delegates
 * to it.
 */
package org.hw.sml.bsh;

import org.hw.sml.bsh.service.SmlBshService;

public class Bshs {
	public static SmlBshService sbs;
	
	public static void registerBsh(SmlBshService sbst){
		sbs=sbst;
	}
	
	public static SmlBshService getBsh(){
		return sbs;
	}
	
	public static Object getBean(String id){
		return sbs.getBean(id);
	}
}
