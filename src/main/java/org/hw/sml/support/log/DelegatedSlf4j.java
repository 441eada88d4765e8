/*
 * Routes the four Loggers levels to SLF4J and tags each record with the SML marker. Each call
 * looks up the logger for the given class. When the bound implementation is not location-aware,
 * getLogger returns null and the message is silently dropped.
 */
package org.hw.sml.support.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.spi.LocationAwareLogger;

public class DelegatedSlf4j implements Loggers{

	private static Marker marker=MarkerFactory.getMarker("SML");
	/**
	 * The caller boundary: the backend reports the frame after this class as the log source.
	 */
	public static final String FQCN=DelegatedSlf4j.class.getName();
	@Override
	public void debug(Class<?> clazz, String msg) {
		LocationAwareLogger log=getLogger(clazz);
		if(log!=null){
			// The two null arguments mean no format parameters and no throwable.
			log.log(marker,FQCN,LocationAwareLogger.DEBUG_INT,msg,null,null);
		}
	}

	@Override
	public void info(Class<?> clazz, String msg) {
		LocationAwareLogger log=getLogger(clazz);
		if(log!=null){
			log.log(marker,FQCN,LocationAwareLogger.INFO_INT,msg,null,null);
		}
	}

	@Override
	public void warn(Class<?> clazz, String msg) {
		LocationAwareLogger log=getLogger(clazz);
		if(log!=null){
			log.log(marker,FQCN,LocationAwareLogger.WARN_INT,msg,null,null);
		}
	}

	@Override
	public void error(Class<?> clazz, String msg) {
		LocationAwareLogger log=getLogger(clazz);
		if(log!=null){
			log.log(marker,FQCN,LocationAwareLogger.ERROR_INT,msg,null,null);
		}
	}

	/**
	 * Only a LocationAwareLogger accepts the caller FQCN and a numeric level, so any other Logger
	 * is treated as absent.
	 */
	public LocationAwareLogger getLogger(Class<?> clazz){
		Logger slf4jLogger=LoggerFactory.getLogger(clazz);
		LocationAwareLogger logger=null;
		if(slf4jLogger instanceof  LocationAwareLogger){
			logger=(LocationAwareLogger) slf4jLogger;
		}
		return logger;
	}
}
