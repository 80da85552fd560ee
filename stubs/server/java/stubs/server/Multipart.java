// Stands in for the app's PHP web services and Foursquare's venue search: reads the multipart/form-data photo uploads.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A parsed multipart/form-data body: text fields by name, and the part named "file". */
final class Multipart {

	final Map<String, String> fields = new HashMap<>();
	byte[] file;
	String fileName = "";

	/** Parses the body; throws IllegalArgumentException when it is not well-formed multipart. */
	static Multipart parse(String contentType, byte[] body) {
		String boundary = param(contentType, "boundary");
		if (boundary == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
			throw new IllegalArgumentException("not multipart/form-data");
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Multipart mp = new Multipart();
		int pos = indexOf(body, first, 0);
		if (pos < 0)
			throw new IllegalArgumentException("boundary not found");
		pos += first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			pos = skipLineEnd(body, pos);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			if (headEnd < 0)
				throw new IllegalArgumentException("part without headers");
			String headers = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
			int start = headEnd + 4, end = indexOf(body, next, start);
			if (end < 0)
				throw new IllegalArgumentException("unterminated part");
			String disposition = header(headers, "content-disposition");
			String name = param(disposition, "name"), fileName = param(disposition, "filename");
			byte[] data = Arrays.copyOfRange(body, start, end);
			// Only the part named "file" is kept as a file; any other part, even one with a
			// filename, becomes a text field, whereas PHP puts every part with a filename into
			// $_FILES.
			if ("file".equals(name)) {
				mp.file = data;
				mp.fileName = fileName == null ? "" : fileName;
			} else if (name != null) {
				mp.fields.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = end + next.length;
		}
		return mp;
	}

	private static String header(String headers, String name) {
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
				return line.substring(colon + 1).trim();
		}
		return "";
	}

	/** The value of {@code name=value} or {@code name="value"} in a header, or null. */
	private static String param(String header, String name) {
		if (header == null)
			return null;
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
		if (!m.find())
			return null;
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	private static int skipLineEnd(byte[] b, int pos) {
		if (pos < b.length && b[pos] == '\r')
			pos++;
		if (pos < b.length && b[pos] == '\n')
			pos++;
		return pos;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
