package com.dorsatec.kernel.web;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshall.MarshallFactory;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.utils.Reflection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON bodies of the kernel's REST resources.
 * <p>
 * Writing: {@link JSONObject}/{@link JSONArray} as their text, anything else through
 * {@link MarshallFactory} (public fields and accessors, {@code @Exclude}, {@code @Inline}). The
 * returned object itself is written in full; the objects it refers to are written inline.
 * <p>
 * Reading: {@link JSONObject}/{@link JSONArray} as parsed, a Map or List as plain maps, lists and
 * values, and a bean by {@link SerializeUtils#load}: entity references are looked up by id, enums
 * by name, other values converted with the converters of
 * {@link SerializeUtils#registerConverters()}.
 * <p>
 * Strings, byte arrays, streams and files are left to their own providers, so text that already
 * is JSON passes through unchanged.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JSONProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

	static {
		SerializeUtils.registerConverters();
	}

	private static boolean isRaw(Class<?> type) {
		return CharSequence.class.isAssignableFrom(type) || byte[].class.equals(type) || InputStream.class.isAssignableFrom(type)
				|| Reader.class.isAssignableFrom(type) || File.class.isAssignableFrom(type) || StreamingOutput.class.isAssignableFrom(type);
	}

	private static String charset(MediaType mediaType) {
		String charset = mediaType.getParameters().get("charset");
		return charset == null ? StandardCharsets.UTF_8.name() : charset;
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		if (JSONObject.class.equals(type) || JSONArray.class.equals(type)) {
			return true;
		}
		if (Map.class.isAssignableFrom(type)) {
			return type.isAssignableFrom(HashMap.class);
		}
		if (Collection.class.isAssignableFrom(type)) {
			return type.isAssignableFrom(ArrayList.class);
		}
		// a bean: a concrete class of the application, not a JDK value type
		return !type.isPrimitive() && !type.isArray() && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())
				&& !type.getName().startsWith("java");
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream in) throws IOException {
		String json = IOUtils.toString(in, charset(mediaType));
		try {
			if (JSONArray.class.equals(type)) {
				return new JSONArray(json);
			}
			if (Collection.class.isAssignableFrom(type)) {
				return new JSONArray(json).toList();
			}
			JSONObject object = new JSONObject(json);
			if (JSONObject.class.equals(type)) {
				return object;
			}
			if (Map.class.isAssignableFrom(type)) {
				return object.toMap();
			}
			return SerializeUtils.load(Reflection.create(type), object.toMap());
		} catch (JSONException e) {
			throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
		}
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return !isRaw(type);
	}

	@Override
	public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	@Override
	public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException {
		String json;
		if (o instanceof JSONObject || o instanceof JSONArray) {
			json = o.toString();
		} else {
			MarshallContext ctx = new MarshallContext();
			ctx.setInline(false);
			json = MarshallFactory.marshall(o, ctx);
		}
		out.write(json.getBytes(charset(mediaType)));
	}
}
