package stub.platform;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the school platform (see PlatformStub): reads the parameters of a request the
 * way the platform's HTTP API receives them, from the query string and from a body that is either
 * application/x-www-form-urlencoded (UTF-8) or multipart/form-data (text parts UTF-8, at most one file part kept).
 */
final class FormParser {

	/** The parameters of one request and its uploaded file (null when it carried none). */
	static final class Form {
		final Map<String, String> params = new LinkedHashMap<>();
		byte[] file;
	}

	private FormParser() {
	}

	static Form parse(String rawQuery, String contentType, byte[] body) {
		Form form = new Form();
		if (rawQuery != null) {
			parseUrlEncoded(rawQuery, form.params);
		}
		String type = contentType == null ? "" : contentType.toLowerCase();
		if (type.startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(contentType), form);
		} else if (body.length > 0) {
			parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), form.params);
		}
		return form;
	}

	private static void parseUrlEncoded(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(name), decode(value));
		}
	}

	/** %XX and '+' decoded to bytes (other characters are taken as bytes too), then read as UTF-8. */
	private static String decode(String latin1) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < latin1.length(); i++) {
			char c = latin1.charAt(i);
			if (c == '%' && i + 2 < latin1.length()) {
				bytes.write(Integer.parseInt(latin1.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bytes.write(c == '+' ? ' ' : c);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String boundary(String contentType) {
		for (String piece : contentType.split(";")) {
			String p = piece.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring("boundary=".length());
				return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
			}
		}
		throw new IllegalArgumentException("multipart body without boundary");
	}

	/** Splits the body on "--boundary" lines; each part is headers, a blank line, then its content. */
	private static void parseMultipart(byte[] body, String boundary, Form form) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int end = next;
			// the line break before the next delimiter belongs to the delimiter
			if (end > start && body[end - 1] == '\n') {
				end--;
			}
			if (end > start && body[end - 1] == '\r') {
				end--;
			}
			readPart(Arrays.copyOfRange(body, start, end), form);
			pos = next;
		}
	}

	private static void readPart(byte[] part, Form form) {
		int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		int contentStart = headerEnd + 4;
		if (headerEnd < 0) {
			headerEnd = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			contentStart = headerEnd + 2;
		}
		if (headerEnd < 0) {
			return;
		}
		String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
		String name = null;
		String fileName = null;
		for (String line : headers.split("\r?\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			}
		}
		byte[] content = Arrays.copyOfRange(part, contentStart, part.length);
		if (fileName != null) {
			if (form.file == null) {
				form.file = content;
			}
		} else if (name != null) {
			form.params.put(name, new String(content, StandardCharsets.UTF_8));
		}
	}

	/** The value of name="..." in a Content-Disposition line, or null. */
	private static String attribute(String line, String attr) {
		for (String piece : line.split(";")) {
			String p = piece.trim();
			if (p.startsWith(attr + "=")) {
				String v = p.substring(attr.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
