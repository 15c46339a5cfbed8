/*
 * Lets resources take and return raw streams. Reading hands the resource the request stream
 * itself, neither buffered nor copied. Writing copies a returned stream into the response and then
 * closes it. Because getSize returns -1, the runtime is told the length is not known in advance.
 */
package com.dorsatec.kernel.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * Raw bodies of any media type: a resource parameter of type InputStream gets the request body
 * as it comes, and a returned InputStream is copied to the response and closed.
 */
@Provider
@Consumes("*/*")
@Produces("*/*")
public class InputStreamProvider implements MessageBodyReader<InputStream>, MessageBodyWriter<InputStream> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Reading matches only the declared type InputStream, whereas writing accepts any
		// InputStream subclass.
		return InputStream.class.equals(type);
	}

	@Override
	public InputStream readFrom(Class<InputStream> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream in) throws IOException {
		return in;
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return InputStream.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(InputStream in, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	@Override
	public void writeTo(InputStream in, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException {
		try {
			// copyLarge counts bytes in a long, so bodies larger than 2 GB are copied in full.
			IOUtils.copyLarge(in, out);
		} finally {
			// Sits in finally so the returned stream is closed even when the copy throws.
			in.close();
		}
	}
}
