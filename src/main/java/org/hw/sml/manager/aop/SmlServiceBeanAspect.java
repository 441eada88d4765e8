/*
 * Abstract aspect base whose constructor limits matching to SmlServletBean's class name plus
 * ".service".
 */
package org.hw.sml.manager.aop;

import org.hw.sml.manager.service.SmlServletBean;
import org.hw.sml.support.aop.AbstractAspect;

public abstract class SmlServiceBeanAspect extends AbstractAspect{

	/** 
	 * 构造方法.
	 */
	public SmlServiceBeanAspect() {
		setPackageMatchs(SmlServletBean.class.getName()+".service");
	}
}
