/*
 * Checked exception that DbMapper throws when a table is missing or a column type has no mapping.
 */
package org.hw.sml.manager.support.db.driver.mapper.exception;

public class UnSupportException extends Exception { 
	private static final long serialVersionUID = 1L;
	
	public UnSupportException(){
		
	}
    public UnSupportException(String message) {
    	super(message);
    }
}
