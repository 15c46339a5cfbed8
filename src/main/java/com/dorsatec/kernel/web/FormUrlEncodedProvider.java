/*
 * Splits a urlencoded body on '&' into name/value pairs and adds each one to a RESTEasy
 * multivalued map, so a repeated name keeps all its values in order. The whole body is first read
 * as text in the media type's charset, and that same charset then decodes each name and value.
 */
package com.dorsatec.kernel.web;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Encoded;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.specimpl.MultivaluedMapImpl;

/**
 * Reads an application/x-www-form-urlencoded body into a MultivaluedMap of field names to values,
 * in body order. Names and values are decoded with the charset of the media type (UTF-8 if none)
 * unless the parameter is marked {@link Encoded}.
 */
@Provider
@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
public class FormUrlEncodedProvider implements MessageBodyReader<MultivaluedMap<String, String>> {

	/**
	 * Only a parameter declared as exactly MultivaluedMap is matched; any other type, a subtype
	 * included, is left to other readers.
	 */
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return MultivaluedMap.class.equals(type);
	}

	@Override
	public MultivaluedMap<String, String> readFrom(Class<MultivaluedMap<String, String>> type, Type genericType,
			Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream in)
			throws IOException {
		String charset = mediaType.getParameters().get("charset");
		if (charset == null) {
			charset = StandardCharsets.UTF_8.name();
		}
		boolean decode = true;
		// One @Encoded among the annotations turns off decoding for the whole body, so %-escapes
		// and '+' stay as sent.
		for (Annotation annotation : annotations) {
			if (annotation instanceof Encoded) {
				decode = false;
			}
		}

		MultivaluedMap<String, String> form = new MultivaluedMapImpl<String, String>();
		for (String pair : IOUtils.toString(in, charset).split("&")) {
			// Empty pieces, such as those from "&&" or a trailing '&', are skipped.
			if (pair.isEmpty()) {
				continue;
			}
			// Only the first '=' splits the pair, so "a=b=c" gives name "a" and value "b=c", and
			// "flag" gives value "".
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (decode) {
				name = URLDecoder.decode(name, charset);
				value = URLDecoder.decode(value, charset);
			}
			form.add(name, value);
		}
		return form;
	}
}
