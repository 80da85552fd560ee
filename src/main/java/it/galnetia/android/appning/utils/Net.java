/*
 * Sends JSON POST, GET and multipart upload requests over HttpURLConnection and returns the reply
 * body as a UTF-8 string. The public methods build the request bytes. post and openConnection set
 * up the connection, readResponse checks the status and reads the body, and networkError wraps an
 * IOException with a readable message.
 */
package it.galnetia.android.appning.utils;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Chiamate HTTP verso i web service. Ogni errore di rete, timeout o risposta non 2xx diventa una
 * CustomNetworkException. ctx is not needed and may be null.
 */
public class Net {
	
	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";
	
	public static String makeHTTPPostRequest(Context ctx, String url, JSONObject body) throws CustomNetworkException {
		try {
			LogManager.debug("POST " + url + " " + body);
			// A null body is sent as an empty string, so the request still carries the
			// application/json type with zero length.
			return post(url, "application/json", (body == null ? "" : body.toString()).getBytes(CHARSET));
		} catch (IOException e) {
			throw networkError(url, e);
		}
	}
	
	public static String makeHTTPGetRequest(Context ctx, String url) throws CustomNetworkException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			
			LogManager.debug("GET " + url);
			
			return readResponse(conn, url);
		} catch (IOException e) {
			throw networkError(url, e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Ogni parametro va in un campo di testo, il file nel campo "file".
	 */
	public static String makeHTTPPostMultiPartUploadRequest(Context ctx, String url, String filePath, HashMap<String, String> params) throws CustomNetworkException {
		// A multipart boundary must not occur inside the content; appending the current time in
		// milliseconds makes a clash with the file bytes unlikely.
		String boundary = "----AppningBoundary" + System.currentTimeMillis();
		// A null path fails at once, before any file is opened or any connection is made.
		if (filePath == null)
			throw new CustomNetworkException("Nessun file da inviare a " + url);
		try {
			File file = new File(filePath);
			
			// Il corpo viene costruito in memoria per inviarlo a lunghezza fissa
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
					sb.append(LINE_END);
					// A null value becomes an empty field rather than the text "null".
					sb.append(e.getValue() == null ? "" : e.getValue()).append(LINE_END);
					body.write(sb.toString().getBytes(CHARSET));
				}
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("--").append(boundary).append(LINE_END);
			// The file part comes after all text fields, named "file", with its base name as
			// filename and a generic binary type.
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END);
			sb.append(LINE_END);
			body.write(sb.toString().getBytes(CHARSET));
			
			InputStream in = new FileInputStream(file);
			try {
				// The whole file is read into memory here, so the upload size is bounded by the
				// available heap.
				copy(in, body);
			} finally {
				in.close();
			}
			
			// The leading CRLF ends the file content, and the "--" after the boundary marks the
			// last part. With one field, for example, the body is the field part, then the file
			// part, then "\r\n--boundary--\r\n".
			body.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes(CHARSET));
			
			LogManager.debug("POST multipart " + url + " " + filePath + " " + params);
			return post(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		} catch (IOException e) {
			throw networkError(url, e);
		}
	}
	
	private static String post(String url, String contentType, byte[] data) throws IOException, CustomNetworkException {
		HttpURLConnection conn = openConnection(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// Fixed-length mode declares the exact byte count as Content-Length, so the connection
			// streams the body without buffering it again.
			conn.setFixedLengthStreamingMode(data.length);
			
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
			
			return readResponse(conn, url);
		} finally {
			conn.disconnect();
		}
	}
	
	private static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Both timeouts come from Constants; exceeding either raises an IOException, which the
		// public methods pass to networkError.
		conn.setConnectTimeout(Constants.HTTP_TIMEOUT_CONNECTION_MSEC);
		conn.setReadTimeout(Constants.HTTP_TIMEOUT_SOCKET_MSEC);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		return conn;
	}
	
	private static String readResponse(HttpURLConnection conn, String url) throws IOException, CustomNetworkException {
		int code = conn.getResponseCode();
		
		// Any status outside 200 to 299, such as 404 or 500, reads the error body only for the log
		// and then throws with the code and URL. A failure while reading that body is ignored.
		if (code < 200 || code > 299) {
			String err = "";
			InputStream es = conn.getErrorStream();
			if (es != null) {
				try {
					err = readAll(es);
				} catch (IOException e) {
				}
			}
			LogManager.error("HTTP " + code + " da " + url + " " + err);
			throw new CustomNetworkException("HTTP " + code + " " + url);
		}
		
		String res = readAll(conn.getInputStream());
		LogManager.debug("Risposta da " + url + ": " + res);
		return res;
	}
	
	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			copy(in, bos);
		} finally {
			in.close();
		}
		// The bytes are decoded as UTF-8, whatever charset the server declares.
		return new String(bos.toByteArray(), CHARSET);
	}
	
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
	
	private static CustomNetworkException networkError(String url, Exception e) {
		LogManager.error("Errore di rete verso " + url, e);
		// Some exceptions carry no message, so toString is used instead, which gives at least the
		// class name.
		return new CustomNetworkException(e.getMessage() != null ? e.getMessage() : e.toString());
	}

}
