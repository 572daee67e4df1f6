/*
 * Gathers standalone static helpers: system property reads with defaults, emptiness and default
 * checks, map and list building, a query-style map format with its parser, trimming, URL and
 * Base64 coding, ASCII transliteration, HTML to text, number checks, and host, network and process
 * details. The methods share no state beyond a logger and the email pattern. Host and network
 * lookups log failures and return local fallbacks, while several stream and encoding helpers
 * rethrow checked errors as RuntimeException.
 */
package com.dorsatec.utils;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers: system properties, emptiness, collections, strings, host and environment.
 */
public class Utils {

	private static final Logger log = LoggerFactory.getLogger(Utils.class);

	private static final Pattern EMAIL = Pattern.compile("[\\w.%+'&=-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");

	/* ---------- properties (System properties, read on every call; the default comes first) ---------- */

	public static String prop(String key) {
		return System.getProperty(key);
	}

	/**
	 * The default comes first so the overloads differ by its type; an unset or empty property
	 * yields def.
	 */
	public static String prop(String def, String key) {
		String value = System.getProperty(key);
		return isEmpty(value) ? def : value;
	}

	public static boolean prop(boolean def, String key) {
		String value = System.getProperty(key);
		// Any text other than "true", ignoring case, parses as false, so a property set to "yes"
		// gives false even when def is true.
		return isEmpty(value) ? def : Boolean.parseBoolean(value.trim());
	}

	public static int prop(int def, String key) {
		String value = System.getProperty(key);
		if (isEmpty(value)) return def;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			// A non-numeric value is logged and replaced by def rather than thrown.
			log.warn("Property {} is not a number: {}, using {}", key, value, def);
			return def;
		}
	}

	/** The entries whose key starts with prefix, with the prefix stripped. */
	public static Map<String, String> subMap(String prefix, Map<?, ?> map) {
		Map<String, String> result = new LinkedHashMap<>();
		// Keys are compared through toString, so non-String keys work; null keys are skipped and
		// null values kept as null. Example: prefix "db." turns "db.url" into "url".
		map.forEach((k, v) -> {
			if (k != null && k.toString().startsWith(prefix))
				result.put(k.toString().substring(prefix.length()), v == null ? null : v.toString());
		});
		return result;
	}

	public static String systemEnvironment() {
		Runtime rt = Runtime.getRuntime();
		return "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ") on "
				+ System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
				+ ", " + rt.availableProcessors() + " CPUs, max memory " + bytesToString(rt.maxMemory())
				+ ", host " + hostname() + ", pid " + getPID() + ", working dir " + workingDir();
	}

	/* ---------- emptiness, defaults, equality ---------- */

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(Collection<?> value) {
		return value == null || value.isEmpty();
	}

	/** True for null, "", and empty collections, maps and arrays. */
	public static boolean isEmpty(Object value) {
		if (value == null) return true;
		// A String is a CharSequence, so "" counts as empty here; any type not listed, such as a
		// number, is never empty.
		if (value instanceof CharSequence) return ((CharSequence) value).length() == 0;
		if (value instanceof Collection) return ((Collection<?>) value).isEmpty();
		if (value instanceof Map) return ((Map<?, ?>) value).isEmpty();
		if (value.getClass().isArray()) return Array.getLength(value) == 0;
		return false;
	}

	/** ifEmpty when value is empty, else otherwise. */
	public static String isEmpty(String value, String ifEmpty, String otherwise) {
		return isEmpty(value) ? ifEmpty : otherwise;
	}

	/** value, unless it is null or "", then def. */
	public static <T> T def(T value, T def) {
		// "".equals is false for non-strings, so only null and the empty String fall back; an
		// empty list is returned as it is.
		return value == null || "".equals(value) ? def : value;
	}

	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/* ---------- collections ---------- */

	/** A mutable, ordered map from alternating keys and values. */
	public static Map toMap(Object... keyValues) {
		// An odd count fails at once; a repeated key overwrites the earlier value but keeps its
		// first position.
		if (keyValues.length % 2 != 0)
			throw new IllegalArgumentException("toMap needs key/value pairs, got " + keyValues.length + " arguments");
		Map<Object, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put(keyValues[i], keyValues[i + 1]);
		return map;
	}

	@SafeVarargs
	public static <T> List<T> toList(T... items) {
		// Copying into an ArrayList lets the result grow, unlike the fixed-size Arrays.asList
		// view.
		return new ArrayList<>(Arrays.asList(items));
	}

	/**
	 * Parses "a=1&b=2" (a query string) or "a=1,b=2"; the separator is "&" when the text holds one, else ",".
	 * A key without "=" maps to "". Keys and values are percent-decoded.
	 */
	public static Map<String, String> parseMap(String str) {
		if (str == null) return new LinkedHashMap<>();
		// Example: "a=1&b=x,y" splits on '&' into a=1 and b=x,y. Decoding comes after splitting,
		// so an encoded %26 or %2C inside a value does not split it.
		Map<String, String> map = parseMap(str, str.contains("&") ? "&" : ",");
		Map<String, String> decoded = new LinkedHashMap<>();
		map.forEach((k, v) -> decoded.put(decode(k), decode(v)));
		return decoded;
	}

	/** Parses "key=value" pairs split by separator; entries are trimmed, blank ones skipped, values may hold "=". */
	public static Map<String, String> parseMap(String str, String separator) {
		Map<String, String> map = new LinkedHashMap<>();
		if (str == null) return map;
		// The separator is quoted, so "|" or "." split literally rather than as regular
		// expressions.
		for (String entry : str.split(Pattern.quote(separator))) {
			entry = entry.trim();
			if (entry.isEmpty()) continue;
			int eq = entry.indexOf('=');
			// Only the first '=' splits, so "k=a=b" maps k to "a=b"; a repeated key keeps its last
			// value.
			if (eq < 0) map.put(entry, "");
			else map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
		}
		return map;
	}

	/** "k=v&k2=v2", read back by parseMap(String). */
	public static String toString(Map map) {
		List<String> parts = new ArrayList<>();
		((Map<?, ?>) map).forEach((k, v) -> parts.add(escape(k) + "=" + escape(v)));
		return StringUtils.join(parts, "&");
	}

	private static String escape(Object o) {
		// '%' is replaced first so the escapes added afterwards are not escaped a second time.
		return o == null ? "" : o.toString().replace("%", "%25").replace("&", "%26").replace(",", "%2C").replace("=", "%3D");
	}

	public static void removeEntries(Map<String, ?> map, String prefix) {
		// Null keys are left in place.
		map.keySet().removeIf(key -> key != null && key.startsWith(prefix));
	}

	/** Splits on any of the separators; the parts are trimmed. */
	public static String[] split(String str, String... separators) {
		if (str == null) return new String[0];
		String regex = Arrays.stream(separators).map(Pattern::quote).collect(Collectors.joining("|"));
		// Example: split("a, b;c", ",", ";") gives a, b and c; as with String.split, trailing
		// empty parts are dropped, so "a,b," gives two parts.
		return Arrays.stream(str.split(regex)).map(String::trim).toArray(String[]::new);
	}

	/** Nearest-rank percentile (pct 0..100) of the values. */
	public static double takePercentile(List<Number> values, int pct) {
		if (values.isEmpty()) return 0;
		double[] sorted = values.stream().mapToDouble(Number::doubleValue).sorted().toArray();
		// Example: for 10, 20, 30, 40 and pct 50, rank is ceil(2.0) = 2 and the result is
		// sorted[1] = 20.
		int rank = (int) Math.ceil(pct / 100.0 * sorted.length);
		// Clamping keeps pct 0 at the smallest value and pct above 100 at the largest.
		return sorted[Math.min(sorted.length - 1, Math.max(0, rank - 1))];
	}

	/** The file entries of a zip stream by path (the stream is not closed). */
	public static Map<String, byte[]> unzip(InputStream in) {
		Map<String, byte[]> map = new LinkedHashMap<>();
		try {
			ZipInputStream zip = new ZipInputStream(in);
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Directory entries are skipped; reading the zip stream stops at the end of the
				// current entry, so each file gets only its own bytes, and a repeated name keeps
				// the last content.
				if (!entry.isDirectory()) map.put(entry.getName(), IOUtils.toByteArray(zip));
			}
			return map;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/* ---------- strings and encoding ---------- */

	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	/** Strips the given characters from both ends. */
	public static String trim(String str, String chars) {
		return StringUtils.strip(str, chars);
	}

	public static String trimStart(String str, String chars) {
		return StringUtils.stripStart(str, chars);
	}

	public static String trimEnd(String str, String chars) {
		return StringUtils.stripEnd(str, chars);
	}

	/** Strips leading and trailing '/'. */
	public static String trimPath(String path) {
		return trim(path, "/");
	}

	/** URL-encodes (UTF-8), spaces as %20 so the result serves in paths and queries. */
	public static String encode(String str) {
		if (str == null) return null;
		try {
			// URLEncoder writes spaces as '+'; a literal '+' is already %2B by then, so this
			// replace touches only spaces.
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Decodes %XX escapes (UTF-8); '+' stays as it is, and text with a stray '%' is returned unchanged. */
	public static String decode(String str) {
		// Text with no '%' is returned as is, so a '+' in it is never read as a space.
		if (str == null || !str.contains("%")) return str;
		try {
			// '+' becomes %2B first so URLDecoder keeps it as '+'; a malformed escape throws
			// IllegalArgumentException and the original text is returned.
			return URLDecoder.decode(str.replace("+", "%2B"), "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return str;
		}
	}

	public static String toBase64(InputStream in) {
		try {
			return Base64.getEncoder().encodeToString(IOUtils.toByteArray(in));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// The stream is closed on success and on read failure alike.
			IOUtils.closeQuietly(in);
		}
	}

	public static String fromBase64(String str) {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped text decodes.
		return str == null ? null : new String(Base64.getMimeDecoder().decode(str), StandardCharsets.UTF_8);
	}

	public static String md5Hash(String str) {
		// A null str throws NullPointerException.
		return DigestUtils.md5Hex(str.getBytes(StandardCharsets.UTF_8));
	}

	private static final String[][] TRANSLIT = {
			{ "[\u2018\u2019\u201A\u201B\u2032]", "'" }, { "[\u201C\u201D\u201E\u201F\u2033]", "\"" },
			{ "[\u2010-\u2015\u2212]", "-" }, { "\u2026", "..." }, { "[\u00A0\u2000-\u200A\u202F\u205F]", " " },
			{ "\u00DF", "ss" }, { "\u00C6", "AE" }, { "\u00E6", "ae" }, { "\u0152", "OE" }, { "\u0153", "oe" },
			{ "\u00D8", "O" }, { "\u00F8", "o" }, { "\u0110", "D" }, { "\u0111", "d" }, { "\u0141", "L" }, { "\u0142", "l" },
			{ "\u00DE", "TH" }, { "\u00FE", "th" }, { "\u00D0", "D" }, { "\u00F0", "d" }, { "\u2022", "*" }, { "\u20AC", "EUR" } };

	/**
	 * ASCII transliteration of Latin text: accents are dropped, typographic quotes, dashes and spaces become their ASCII
	 * forms. Characters with no ASCII form are kept.
	 */
	public static String unidecode(String str) {
		if (str == null) return null;
		boolean ascii = true;
		// Pure ASCII text is returned untouched, skipping normalization and the table.
		for (int i = 0; i < str.length() && ascii; i++) ascii = str.charAt(i) < 128;
		if (ascii) return str;
		// NFKD splits an accented letter into its base letter and combining marks, and \p{M}
		// removes the marks, so "é" becomes "e".
		String s = Normalizer.normalize(str, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "");
		// The table maps letters and punctuation that NFKD leaves intact; it runs after
		// normalization, on the already stripped text.
		for (String[] t : TRANSLIT) s = s.replaceAll(t[0], t[1]);
		return s;
	}

	/** Plain text of an HTML fragment; line breaks, paragraphs and blocks become new lines. */
	public static String convertHtmlToText(String html) {
		if (html == null) return null;
		Document doc = Jsoup.parse(html);
		doc.outputSettings(new Document.OutputSettings().prettyPrint(false));
		// A backslash-n marker is inserted as text and turned into real line breaks just before
		// cleaning; prettyPrint is off so they are kept.
		doc.select("br").after("\\n");
		doc.select("p, div, tr, li, h1, h2, h3, h4, h5, h6").before("\\n");
		// Safelist.none() drops every tag and keeps the text, and escaped entities are restored
		// afterwards; "<p>a</p><p>b&amp;c</p>" gives "a", a new line, then "b&c".
		String text = Jsoup.clean(doc.html().replace("\\n", "\n"), "", Safelist.none(), new Document.OutputSettings().prettyPrint(false));
		return org.jsoup.parser.Parser.unescapeEntities(text, false).trim();
	}

	/** The address in "Name &lt;a@b&gt;" (or a bare address), null if there is none. */
	public static String extractEmail(String str) {
		if (str == null) return null;
		Matcher m = EMAIL.matcher(str);
		return m.find() ? m.group() : null;
	}

	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** A safe column/identifier name: characters other than letters, digits and '_' become '_'. */
	public static String dbName(String name) {
		// Example: " Net Price!" becomes "Net_Price_".
		return name == null ? null : name.trim().replaceAll("[^A-Za-z0-9_]", "_");
	}

	public static String padNumber(long num, int width) {
		// leftPad never truncates: padNumber(7, 3) is "007", padNumber(12345, 3) stays "12345".
		return StringUtils.leftPad(String.valueOf(num), width, '0');
	}

	/** The next minor version: "0.1" gives "0.2", "1.9" gives "1.10", "2" gives "2.1". */
	public static String newMinor(String version) {
		int dot = version.lastIndexOf('.');
		if (dot < 0) return version + ".1";
		try {
			// Only the last segment is incremented, as a number, so "1.09" gives "1.10"; a
			// non-numeric last segment such as "1.0-beta" gets ".1" appended.
			return version.substring(0, dot + 1) + (Long.parseLong(version.substring(dot + 1)) + 1);
		} catch (NumberFormatException e) {
			return version + ".1";
		}
	}

	public static String format(Float value) {
		// Locale.ROOT fixes '.' as the decimal point; at most two decimals are kept and trailing
		// zeros dropped, so 2.50f gives "2.5" and 3.0f gives "3".
		return value == null ? "" : new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
	}

	public static String bytesToString(long bytes) {
		// Sizes are rounded down to whole units, so 1536 bytes gives "1 KB".
		return org.apache.commons.io.FileUtils.byteCountToDisplaySize(bytes);
	}

	/** A Color from hex RGB, e.g. "C3DAF9" or "#C3DAF9". */
	public static Color colorFromString(String hexRgb) {
		// Parsed in base 16 into one RGB int, so the colour is fully opaque; "#C3DAF9" is
		// 0xC3DAF9.
		return new Color(Integer.parseInt(StringUtils.removeStart(hexRgb.trim(), "#"), 16));
	}

	/** Reads the stream fully as UTF-8 and closes it; "" for null. */
	public static String safeToString(InputStream in) {
		if (in == null) return "";
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static String safeToString(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String interpolate(String str) {
		return ExpressionUtils.interpolate(str);
	}

	public static String interpolate(String str, Map map) {
		return ExpressionUtils.interpolate(str, map);
	}

	public static String interpolate(String str, ValueResolver resolver) {
		return ExpressionUtils.interpolate(str, resolver);
	}

	public static boolean isInteger(String str) {
		try {
			// A null str fails inside trim with NullPointerException, caught as a
			// RuntimeException, so null gives false.
			Integer.parseInt(str.trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static boolean isLong(String str) {
		try {
			Long.parseLong(str.trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static boolean isNumber(String str) {
		// Accepts "1", "-2.", ".5" and "1e10" but not "1e", "." or hex; isDouble and isFloat then
		// reject values that overflow, so "1e400" is a number but not a double.
		return str != null && str.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	}

	public static boolean isDouble(String str) {
		return isNumber(str) && !Double.isInfinite(Double.parseDouble(str.trim()));
	}

	public static boolean isFloat(String str) {
		return isNumber(str) && !Float.isInfinite(Float.parseFloat(str.trim()));
	}

	/** True when every character is printable ASCII. */
	public static boolean isPrintable(String str) {
		// An empty string fails the + quantifier, and \p{Print} covers ASCII only, so any accented
		// letter gives false.
		return str != null && str.matches("\\p{Print}+");
	}

	/* ---------- ids, host and environment ---------- */

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	public static String uuidBase36() {
		UUID uuid = UUID.randomUUID();
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		// The 128 random bits are read as an unsigned number and printed in base 36, giving at
		// most 25 characters; leading zeros are dropped, so the length varies.
		return new BigInteger(1, bytes).toString(36);
	}

	public static String hostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			log.warn("Cannot read the host name: {}", e.getMessage());
			return "localhost";
		}
	}

	public static String canonicalHostname() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (IOException e) {
			log.warn("Cannot read the host name: {}", e.getMessage());
			return "localhost";
		}
	}

	public static String ip() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			log.warn("Cannot read the host address: {}", e.getMessage());
			return "127.0.0.1";
		}
	}

	/** The hardware addresses of the network interfaces, as "00-1A-2B-3C-4D-5E". */
	public static List<String> mac() {
		List<String> list = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0) continue;
				StringBuilder sb = new StringBuilder();
				// Each byte becomes two upper-case hex digits, joined by '-'; interfaces without a
				// hardware address were skipped above.
				for (byte b : mac) sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
				list.add(sb.toString());
			}
		} catch (IOException e) {
			// A failure while listing is logged, and the addresses collected so far are returned.
			log.warn("Cannot read the network interfaces: {}", e.getMessage());
		}
		return list;
	}

	public static String getPID() {
		return String.valueOf(ProcessHandle.current().pid());
	}

	public static boolean isWindows() {
		// The "" default keeps a missing os.name from throwing.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static String workingDir() {
		return System.getProperty("user.dir");
	}

	/** The class path resource (relative to the class) as UTF-8 text, "" when there is none. */
	public static String getResourceAsString(Class<?> clazz, String name) {
		// A missing resource gives a null stream, which safeToString turns into "".
		return safeToString(clazz.getResourceAsStream(name));
	}

	public static String resourceAsString(Class<?> clazz, String name) {
		return getResourceAsString(clazz, name);
	}

	public static URI toURI(String uri) {
		try {
			return new URI(uri);
		} catch (Exception e) {
			// Any failure, a null argument included, becomes an IllegalArgumentException naming
			// the input.
			throw new IllegalArgumentException("Invalid URI: " + uri, e);
		}
	}

	public static URL toURL(String url) {
		try {
			return new URL(url);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid URL: " + url, e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers can still see the interruption, since the
			// method returns early without throwing.
			Thread.currentThread().interrupt();
		}
	}

	public static <T extends Throwable> T getCause(Throwable e, Class<T> type) {
		return Errors.getCause(e, type);
	}

	/** Runtime exceptions unchanged, anything else wrapped in one. */
	public static RuntimeException wrapIfNecessary(Throwable e) {
		// Errors and checked exceptions are wrapped, with the original kept as the cause.
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}
}
