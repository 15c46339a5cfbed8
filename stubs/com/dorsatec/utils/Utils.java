/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import com.dorsatec.kernel.di.PropertyLoaderService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers. Nothing here throws checked exceptions.
 * <p>
 * Properties are system properties. The first {@link #prop(String)} call (every prop overload
 * goes through it) loads the property files with {@link PropertyLoaderService#load()} unless a
 * property file was loaded already (the loader records its keys in "file.loaded.properties").
 */
public class Utils {

	/** System property with the secret that {@link #decrypt(String)} derives its key from. */
	public static final String ENCRYPTION_KEY = "encryption.key";

	private static final int SHORT_STRING_LENGTH = 100;

	private static volatile boolean loaded;

	private Utils() {
	}

	/* ---------- properties ---------- */

	/** The system property, or null. The first call makes sure the property files are loaded. */
	public static String prop(String key) {
		if (!loaded) {
			load();
		}
		return System.getProperty(key);
	}

	/** The property, or def when it is not set. Note the order: default first, then key. */
	public static String prop(String def, String key) {
		String value = prop(key);
		return value == null ? def : value;
	}

	/** The property as an int, or def when it is not set or empty. */
	public static int prop(int def, String key) {
		String value = prop(key);
		return isEmpty(value) ? def : Integer.parseInt(value.trim());
	}

	/** The property as a boolean ("true" in any case), or def when it is not set or empty. */
	public static boolean prop(boolean def, String key) {
		String value = prop(key);
		return isEmpty(value) ? def : Boolean.parseBoolean(value.trim());
	}

	private static synchronized void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		if (System.getProperty("file.loaded.properties") == null) {
			PropertyLoaderService.load();
		}
	}

	/** The application's working directory (the "user.dir" system property). */
	public static String workingDir() {
		return System.getProperty("user.dir");
	}

	/** Replaces ${name} (or ${name?default}) placeholders from props; unknown ones stay as written. */
	public static String interpolate(String expr, Properties props) {
		return ExpressionUtils.replace(expr, props, true);
	}

	/* ---------- values ---------- */

	/** value unless it is null or empty (see {@link #isEmpty(Object)}), else def. */
	public static <T> T def(T value, T def) {
		return isEmpty(value) ? def : value;
	}

	/** True for null, "", and empty collections, maps and arrays. */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map) value).isEmpty();
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		return false;
	}

	/** True for an optionally signed whole number that fits an int. */
	public static boolean isInteger(String text) {
		if (isEmpty(text)) {
			return false;
		}
		try {
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

	/** True for decimal text such as "12", "-3" or "1.5". */
	public static boolean isNumber(String text) {
		return text != null && NUMBER.matcher(text.trim()).matches();
	}

	/* ---------- collections ---------- */

	/** key1, value1, key2, value2... as a mutable map in argument order. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> toMap(Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("toMap needs key/value pairs, got " + keysAndValues.length + " arguments");
		}
		Map<K, V> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return map;
	}

	/** A mutable map with one entry. */
	public static <K, V> Map<K, V> map(K key, V value) {
		Map<K, V> map = new HashMap<>();
		map.put(key, value);
		return map;
	}

	/** The elements as a mutable list. */
	@SafeVarargs
	public static <T> List<T> toList(T... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	/** The first entry in the map's iteration order, or null when the map is empty. */
	public static <K, V> Map.Entry<K, V> getFirstEntry(Map<K, V> map) {
		return map.isEmpty() ? null : map.entrySet().iterator().next();
	}

	/**
	 * The entries whose key starts with prefix, with the prefix removed from the key, e.g.
	 * subMap("cname.", props) turns "cname.example.com" into "example.com". Values are turned into
	 * text.
	 */
	public static Map<String, String> subMap(String prefix, Map map) {
		Map<String, String> result = new HashMap<>();
		for (Object o : map.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			if (entry.getKey() instanceof String && ((String) entry.getKey()).startsWith(prefix)) {
				result.put(((String) entry.getKey()).substring(prefix.length()), String.valueOf(entry.getValue()));
			}
		}
		return result;
	}

	/** Splits on any of the separators, dropping empty parts; null gives an empty list. */
	public static List<String> split(String text, String... separators) {
		List<String> result = new ArrayList<>();
		if (text == null) {
			return result;
		}
		StringBuilder regex = new StringBuilder();
		for (String separator : separators) {
			regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(separator));
		}
		for (String part : text.split(regex.toString())) {
			if (!part.isEmpty()) {
				result.add(part);
			}
		}
		return result;
	}

	/* ---------- exceptions ---------- */

	/** The throwable itself or the first of its causes that is an instance of type, or null. */
	@SuppressWarnings("unchecked")
	public static <T> T getCause(Throwable e, Class<T> type) {
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (type.isInstance(t)) {
				return (T) t;
			}
		}
		return null;
	}

	/** The throwable itself when it is a RuntimeException, else a RuntimeException wrapping it. */
	public static RuntimeException wrapIfNecessary(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}

	/* ---------- text ---------- */

	/** Null-safe trim. */
	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	/** The first length characters at most; null stays null. */
	public static String substr(String text, int length) {
		return StringUtils.left(text, length);
	}

	/** Shortens text to 100 characters for logs, ending with "..." when cut. */
	public static String toShortString(String text) {
		return StringUtils.abbreviate(text, SHORT_STRING_LENGTH);
	}

	/** Readable text of a value; arrays show their elements. */
	public static String toString(Object value) {
		return value != null && value.getClass().isArray() ? ArrayUtils.toString(value) : String.valueOf(value);
	}

	/** Readable text back to constant form, e.g. "Some value" gives "SOME_VALUE". */
	public static String fromReadableString(String text) {
		return text.trim().replaceAll("[\\s-]+", "_").toUpperCase();
	}

	/** URL-encodes as UTF-8. */
	public static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String safeToString(InputStream in) {
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Decrypts a secret stored as "ENC:&lt;cipher&gt;" (pass the part after the prefix).
	 * <p>
	 * Scheme: AES-256/CBC/PKCS5Padding. The key is the SHA-256 hash of the UTF-8 text of the
	 * {@value #ENCRYPTION_KEY} system property; the cipher text is Base64 of the 16-byte IV
	 * followed by the encrypted bytes. To produce one with OpenSSL:
	 * <pre>
	 * KEY=$(printf %s "$SECRET" | sha256sum | cut -c1-64); IV=$(openssl rand -hex 16)
	 * (printf %s $IV | xxd -r -p; printf %s "$PASSWORD" | openssl enc -aes-256-cbc -K $KEY -iv $IV) | base64 -w0
	 * </pre>
	 */
	public static String decrypt(String cipherText) {
		String secret = prop(ENCRYPTION_KEY);
		if (isEmpty(secret)) {
			throw new IllegalStateException("Cannot decrypt: system property " + ENCRYPTION_KEY + " is not set");
		}
		try {
			byte[] data = Base64.getDecoder().decode(cipherText.trim());
			byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalArgumentException("Cannot decrypt value", e);
		}
	}

	/* ---------- misc ---------- */

	/** Java serialization of the value. */
	public static byte[] serialize(Serializable value) {
		return SerializationUtils.serialize(value);
	}

	/** The local host name, or "localhost" when it cannot be resolved. */
	public static String hostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/** new URL(text), unchecked. */
	public static URL toURL(String text) {
		try {
			return new URL(text);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Thread.sleep, unchecked; an interrupt ends the sleep and keeps the thread's interrupt flag. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
