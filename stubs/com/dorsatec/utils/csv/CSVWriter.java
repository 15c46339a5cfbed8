/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.csv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes a UTF-8 CSV file (RFC 4180): a header row, then one row per record. A value is quoted
 * when it holds a comma, a quote or a line break, and quotes inside it are doubled.
 */
public class CSVWriter {

	private final Writer out;
	private final String[] headers;

	/** Creates (or overwrites) file and writes the header row. */
	public CSVWriter(File file, String[] headers) throws IOException {
		this.out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
		this.headers = headers;
		writeRow(headers);
	}

	/** Writes one record; values are taken by header name, and a missing one is left empty. */
	public void write(Map<String, String> record) throws IOException {
		String[] values = new String[headers.length];
		for (int i = 0; i < headers.length; i++)
			values[i] = record.get(headers[i]);
		writeRow(values);
	}

	public void close() throws IOException {
		out.close();
	}

	private void writeRow(String[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				out.write(',');
			out.write(escape(values[i]));
		}
		out.write("\r\n");
	}

	private static String escape(String value) {
		if (value == null)
			return "";
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
			return value;
		return '"' + value.replace("\"", "\"\"") + '"';
	}
}
