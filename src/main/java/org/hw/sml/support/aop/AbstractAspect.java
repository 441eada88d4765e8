package org.hw.sml.support.aop;

/**
 * Base of aspects; packageMatchs lists the "className.methodName" patterns an aspect applies to.
 */
public abstract class AbstractAspect {
	private String packageMatchs;

	public String getPackageMatchs() {
		return packageMatchs;
	}

	public void setPackageMatchs(String packageMatchs) {
		this.packageMatchs = packageMatchs;
	}
}
