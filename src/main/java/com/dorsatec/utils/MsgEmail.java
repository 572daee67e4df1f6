/*
 * Reads an Outlook .msg compound file into the inherited Email fields. The constructor first
 * decodes the root's fixed-size property stream to choose a charset and fallback dates. It then
 * reads string and binary streams named by property id and type. Last it walks the child storages,
 * adding recipients to to or cc and attachments to the message; attachment handling needs htmlBody
 * set first.
 */
package com.dorsatec.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MailDateFormat;

import org.apache.commons.io.IOUtils;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * A parsed Outlook message (.msg): the MAPI properties of its compound file, read with POI's POIFS.
 */
public class MsgEmail extends Email {
	private static final long FILETIME_EPOCH = 11644473600000L;

	/** Parses the message; the stream is closed. */
	public MsgEmail(InputStream msg) {
		try (POIFSFileSystem fs = new POIFSFileSystem(msg)) {
			DirectoryNode root = fs.getRoot();
			// The root properties stream has a 32-byte header, while recipient storages are read
			// with 8.
			Map<Integer, byte[]> props = properties(root, 32);
			// The code page in 0x3FDE wins over 0x3FFD; with neither, windows-1252 is used.
			Charset cs = charset(props.containsKey(0x3FDE) ? props.get(0x3FDE) : props.get(0x3FFD));
			subject = string(root, 0x0037, cs);
			id = stripHeader(string(root, 0x1035, cs));
			dateTime = date(string(root, 0x007D, cs), props);
			String senderEmail = Utils.def(string(root, 0x5D01, cs), string(root, 0x0C1F, cs));
			from = address(Utils.def(string(root, 0x0C1A, cs), senderEmail), senderEmail, fromMap, null);
			textBody = string(root, 0x1000, cs);
			// The binary HTML stream is preferred and decoded with the message charset, and the
			// string property is the fallback.
			byte[] html = bytes(root, name(0x1013, 0x0102));
			htmlBody = html != null ? new String(html, cs) : string(root, 0x1013, cs);
			// Must run after htmlBody is set, because attachment() searches it for cid references.
			for (Entry entry : root) {
				if (!(entry instanceof DirectoryNode)) continue;
				DirectoryNode dir = (DirectoryNode) entry;
				if (dir.getName().startsWith("__recip_version1.0_")) {
					recipient(dir, cs);
				} else if (dir.getName().startsWith("__attach_version1.0_")) {
					attachment(dir, cs);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to parse Outlook message", e);
		} finally {
			IOUtils.closeQuietly(msg);
		}
	}

	private void recipient(DirectoryNode dir, Charset cs) throws IOException {
		String email = Utils.def(string(dir, 0x39FE, cs), string(dir, 0x3003, cs));
		String name = Utils.def(string(dir, 0x3001, cs), email);
		byte[] type = properties(dir, 8).get(0x0C15);
		// The type is a little-endian int: a missing value counts as 1 (to), 2 goes to cc, and any
		// other value drops the recipient.
		int kind = type == null ? 1 : ByteBuffer.wrap(type).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (kind == 1) {
			to = address(name, email, toMap, to);
		} else if (kind == 2) {
			cc = address(name, email, ccMap, cc);
		}
	}

	private static String address(String name, String email, Map<String, String> map, String list) {
		if (email == null && name == null) return list;
		map.put(Utils.def(email, name), Utils.def(name, email));
		// E.g. name N and email E give "N <E>", and an existing list L becomes "L, N <E>"; when N
		// equals E only E is written.
		String address = email == null || email.equals(name) ? Utils.def(email, name) : name + " <" + email + ">";
		return list == null ? address : list + ", " + address;
	}

	private void attachment(DirectoryNode dir, Charset cs) throws IOException {
		byte[] data = bytes(dir, name(0x3701, 0x0102));
		if (data == null) return; // embedded messages and OLE objects are not stored as plain data
		String cid = stripHeader(string(dir, 0x3712, cs));
		// A content id that the HTML references as cid: marks an inline part, whose MIME type
		// comes from 0x370E or is guessed from the file name.
		if (cid != null && htmlBody != null && htmlBody.contains("cid:" + cid)) {
			addContentPart(cid, Utils.def(string(dir, 0x370E, cs), MimeUtils.getMimeType(string(dir, 0x3707, cs))), new ByteArrayInputStream(data));
			return;
		}
		String filename = Utils.def(string(dir, 0x3707, cs), Utils.def(string(dir, 0x3704, cs), string(dir, 0x3001, cs)));
		// Unnamed files are numbered by count; with two attachments already added, the next one
		// becomes attachment-3.
		addAttachment(Utils.def(filename, "attachment-" + (attachments.size() + 1)), new ByteArrayInputStream(data));
	}

	/** The Date of the transport headers, else the submit or delivery time. */
	private static Date date(String headers, Map<Integer, byte[]> props) {
		if (headers != null) {
			for (String line : headers.split("\r?\n")) {
				if (line.regionMatches(true, 0, "Date:", 0, 5)) {
					try {
						// Only the first Date: line is tried; if it fails to parse, the loop stops
						// and the stored submit or delivery time is used.
						return new MailDateFormat().parse(line.substring(5).trim());
					} catch (Exception e) {
						break;
					}
				}
			}
		}
		byte[] time = props.containsKey(0x0039) ? props.get(0x0039) : props.get(0x0E06);
		if (time == null) return null;
		// FILETIME counts 100-ns ticks, so dividing by 10000 gives milliseconds since 1601, and
		// subtracting the offset moves them to 1970.
		return new Date(ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN).getLong() / 10000 - FILETIME_EPOCH);
	}

	private static Charset charset(byte[] codepage) {
		if (codepage == null) return Charset.forName("windows-1252");
		int cp = ByteBuffer.wrap(codepage).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (cp == 65001) return StandardCharsets.UTF_8;
		if (cp == 28591) return StandardCharsets.ISO_8859_1;
		if (cp == 20127) return StandardCharsets.US_ASCII;
		try {
			// Other code pages map to windows-N, and an unknown charset name falls back to
			// windows-1252.
			return Charset.forName("windows-" + cp);
		} catch (Exception e) {
			return Charset.forName("windows-1252");
		}
	}

	private static String name(int id, int type) {
		// E.g. id 0x1013 with type 0x0102 gives __substg1.0_10130102.
		return String.format("__substg1.0_%04X%04X", id, type);
	}

	/** A string property: Unicode (001F) or 8-bit (001E) in the message's code page. */
	private static String string(DirectoryNode dir, int id, Charset cs) throws IOException {
		byte[] unicode = bytes(dir, name(id, 0x001F));
		byte[] data = unicode != null ? unicode : bytes(dir, name(id, 0x001E));
		if (data == null) return null;
		// The Unicode stream is preferred and decoded as UTF-16LE, while the 8-bit stream uses the
		// message charset.
		String s = new String(data, unicode != null ? StandardCharsets.UTF_16LE : cs);
		int end = s.indexOf('\0');
		// Cuts at the first NUL and trims, and an empty result becomes null.
		s = (end < 0 ? s : s.substring(0, end)).trim();
		return s.isEmpty() ? null : s;
	}

	private static byte[] bytes(DirectoryNode dir, String name) throws IOException {
		if (!dir.hasEntry(name)) return null;
		try (InputStream in = dir.createDocumentInputStream(name)) {
			return IOUtils.toByteArray(in);
		}
	}

	/** The fixed-size property values (8 bytes each) of the properties stream, by property id. */
	private static Map<Integer, byte[]> properties(DirectoryNode dir, int headerSize) throws IOException {
		Map<Integer, byte[]> props = new HashMap<>();
		byte[] data = bytes(dir, "__properties_version1.0");
		if (data == null) return props;
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		// Each 16-byte entry holds a tag whose high 16 bits are the id, then 8 value bytes; a
		// trailing partial entry is skipped, and a repeated id overwrites the earlier value.
		for (int pos = headerSize; pos + 16 <= data.length; pos += 16) {
			int tag = buf.getInt(pos);
			byte[] value = new byte[8];
			System.arraycopy(data, pos + 8, value, 0, 8);
			props.put(tag >>> 16, value);
		}
		return props;
	}
}
