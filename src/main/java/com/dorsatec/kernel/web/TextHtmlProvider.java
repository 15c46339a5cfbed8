/*
 * Serves String entities that JAX-RS resources produce as text/html. isWriteable accepts only
 * String, and getSize leaves the length to the runtime. writeTo encodes the text, and when the
 * media type names no charset it first names UTF-8 in the response headers.
 */
package com.dorsatec.kernel.web;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes the text of a text/html response. Without a charset in the media type the text is written
 * as UTF-8, and the Content-Type says so.
 */
@Provider
@Produces(MediaType.TEXT_HTML)
public class TextHtmlProvider implements MessageBodyWriter<String> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return String.class.equals(type);
	}

	@Override
	public long getSize(String text, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 tells the JAX-RS runtime that the length is unknown before writing, so it takes no
		// Content-Length from here.
		return -1;
	}

	@Override
	public void writeTo(String text, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException {
		String charset = mediaType.getParameters().get("charset");
		if (charset == null) {
			charset = StandardCharsets.UTF_8.name();
			// Headers may only change before bytes reach out, so this must stay ahead of the
			// write; for example, text/html becomes text/html;charset=UTF-8.
			httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, mediaType + ";charset=" + charset);
		}
		// An unknown charset name makes getBytes throw UnsupportedEncodingException, which is an
		// IOException, before anything is written.
		out.write(text.getBytes(charset));
	}
}
