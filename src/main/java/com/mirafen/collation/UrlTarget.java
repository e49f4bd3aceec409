package com.mirafen.collation;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A URL a workbook is written to.
 */
public class UrlTarget {
	private final URL url;
	private URLConnection connection;
	private OutputStream stream;

	public UrlTarget(URL url) {
		this.url = url;
	}

	/** the stream the content is written to; the connection is opened on first use */
	public OutputStream getOutputStream() throws IOException {
		if (stream == null) {
			connection = url.openConnection();
			connection.setDoOutput(true);
			stream = connection.getOutputStream();
		}
		return stream;
	}

	/** sends what was written */
	public void finish() throws IOException {
		if (stream != null) {
			stream.flush();
			if (connection instanceof HttpURLConnection) {
				stream.close();
				connection.getInputStream().close();
			}
		}
	}

	public void close() throws IOException {
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}
}
