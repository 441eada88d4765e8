package org.hw.sml.manager.model;

import java.io.InputStream;
import java.util.Map;

/**
 * The first file of a multipart/form-data request and its other form fields.
 */
public class Uploader {
	private String filename;
	private InputStream is;
	private Map<String, String> fields;

	/**
	 * The fields map is stored as given.
	 */
	public Uploader(String filename, InputStream is, Map<String, String> fields) {
		this.filename = filename;
		this.is = is;
		this.fields = fields;
	}

	public String getFilename() {
		return filename;
	}

	public InputStream getIs() {
		return is;
	}

	public Map<String, String> getFields() {
		return fields;
	}
}
