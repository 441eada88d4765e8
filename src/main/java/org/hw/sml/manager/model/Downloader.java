package org.hw.sml.manager.model;

import java.io.OutputStream;

/**
 * A file written to the response: execute writes the content to getOs(). A Downloader is sent
 * as an attachment named getName(); a ShowDownloader inline as getProduces().
 */
public abstract class Downloader {
	private String name;
	private OutputStream os;
	private int length;
	private String produces;

	public Downloader(String name) {
		this.name = name;
	}

	/**
	 * Write the content to getOs(); it stays null until setOs is called.
	 */
	public abstract void execute() throws Exception;

	public String getName() {
		return name;
	}

	public OutputStream getOs() {
		return os;
	}

	public void setOs(OutputStream os) {
		this.os = os;
	}

	/**
	 * the content length, 0 when unknown
	 */
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getProduces() {
		return produces;
	}

	public void setProduces(String produces) {
		this.produces = produces;
	}

	public static abstract class ShowDownloader extends Downloader {
		public ShowDownloader() {
			// Always named "show", since inline content needs no attachment name.
			super("show");
		}
	}
}
