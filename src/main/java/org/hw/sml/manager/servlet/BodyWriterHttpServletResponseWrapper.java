/*
 * Captures everything a servlet writes into a memory buffer, or into a temporary file when
 * fileCache is set, so that the body can be read back with getInputStream. getOutputStream and
 * getWriter both feed the same target. Call end only after reading, since it deletes the cache
 * file.
 */
package org.hw.sml.manager.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.hw.sml.tools.IOUtils;

public class BodyWriterHttpServletResponseWrapper extends HttpServletResponseWrapper {

	private File fileTemplate;
	private OutputStream baos = new ByteArrayOutputStream();
	private boolean fileCache;

	public BodyWriterHttpServletResponseWrapper(HttpServletResponse response, boolean fileCache) {
		super(response);
		this.fileCache = fileCache;
		if (fileCache) {
			try {
				fileTemplate = File.createTempFile("xxxx-", ".bodycache");
				baos = new FileOutputStream(fileTemplate);
			} catch (IOException e) {
			}
		}
		// The writer is created after the fileCache branch so that it wraps the final target,
		// which is the file stream when one was opened.
		pw = new PrintWriter(baos);
	}

	private ServletOutputStream bos = new ServletOutputStream() {

		@Override
		public void write(int b) throws IOException {
			baos.write(b);
		}
	};
	private PrintWriter pw;
	boolean closed;

	public ServletOutputStream getOutputStream() throws IOException {
		return bos;
	}

	public PrintWriter getWriter() {
		return pw;
	}

	public InputStream getInputStream() {
		if (!closed) {
			// Closing the writer flushes its buffered characters into the target before reading,
			// and the closed flag stops later reads from closing it again.
			pw.close();
			closed = true;
		}
		if (fileCache) {
			try {
				return new FileInputStream(fileTemplate);
			} catch (FileNotFoundException e) {
			}
		}
		return new ByteArrayInputStream(((ByteArrayOutputStream) baos).toByteArray());
	}

	public void end() {
		if (fileCache) {
			IOUtils.safeDeleteFile(fileTemplate);
		}
	}
}
