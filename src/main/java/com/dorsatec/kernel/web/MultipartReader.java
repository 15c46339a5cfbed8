package com.dorsatec.kernel.web;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileCleaningTracker;

/**
 * Reads a multipart/form-data body into a {@code Map<String, List<FileItem>>}: each part name maps
 * to its parts in body order. Form fields are items with {@code isFormField()} true (read them with
 * {@code getString()}); files keep their name and content type and are held in memory up to 10 KB,
 * in a temp file above that, which is deleted once the item is garbage collected. Text without a
 * charset of its own is read as UTF-8.
 */
@Provider
@Consumes(MediaType.MULTIPART_FORM_DATA)
public class MultipartReader implements MessageBodyReader<Map<String, List<FileItem>>> {

	private static final FileCleaningTracker tracker = new FileCleaningTracker();

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return Map.class.equals(type);
	}

	@Override
	public Map<String, List<FileItem>> readFrom(Class<Map<String, List<FileItem>>> type, Type genericType,
			Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream in)
			throws IOException {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setFileCleaningTracker(tracker);
		factory.setDefaultCharset(StandardCharsets.UTF_8.name());

		try {
			return new FileUpload(factory).parseParameterMap(new Context(mediaType, httpHeaders, in));
		} catch (FileUploadException e) {
			throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * The request as commons-fileupload sees it; the boundary comes from the Content-Type header.
	 */
	private static class Context implements UploadContext {

		private final MediaType mediaType;
		private final MultivaluedMap<String, String> headers;
		private final InputStream in;

		private Context(MediaType mediaType, MultivaluedMap<String, String> headers, InputStream in) {
			this.mediaType = mediaType;
			this.headers = headers;
			this.in = in;
		}

		@Override
		public String getCharacterEncoding() {
			String charset = mediaType.getParameters().get("charset");
			return charset == null ? StandardCharsets.UTF_8.name() : charset;
		}

		@Override
		public String getContentType() {
			String contentType = headers.getFirst(HttpHeaders.CONTENT_TYPE);
			return contentType == null ? mediaType.toString() : contentType;
		}

		@Override
		public long contentLength() {
			String length = headers.getFirst(HttpHeaders.CONTENT_LENGTH);
			return length == null ? -1 : Long.parseLong(length);
		}

		@Override
		@Deprecated
		public int getContentLength() {
			return (int) Math.min(contentLength(), Integer.MAX_VALUE);
		}

		@Override
		public InputStream getInputStream() {
			return in;
		}
	}
}
