/*
 * Parses bundle manifest text into header-to-value entries, keyed by XString objects that carry an
 * index into a shared table of known header names, and can also collect per-entry Attributes
 * sections. Reading goes parseStream → parseMeta, which splits bytes into lines and hands each to
 * check. check joins continuation lines in gbuff, and putIt stores each finished header either in
 * the main table or, through addPair, in a section. writeFile saves the result in a compact binary
 * form that parseFile reads back. Parser state (name, gbuff, main, nl, first_nl, current) lives in
 * fields and is reset when parseMeta ends.
 */
package com.zalnoren.mprm.util.bundles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * Stores manifest attributes of given bundle.
 */
public class Manifest extends Hashtable {

	public static final String MAN = "META-INF/MANIFEST.MF";
	/**
	 * The manifest path with a leading separator, using the platform's separator character
	 * throughout.
	 */
	public static final String FMAN = File.separator + MAN.replace('/', File.separatorChar);
	public static final String STORAGE_MAN = "manifest.mf";

	/**
	 * Shared by every Manifest and filled lazily by makeKey, so each known header has a single key
	 * object; writeFile relies on this when it compares the Name key by identity.
	 */
	protected static XString[] xstrings = new XString[39];
	protected static String[] keys;

	static {
		// A header's position in this table is its id: createKey maps names to these indexes, and
		// writeKey stores the index as one byte. Slot 26 is null and marks a header not in the
		// table, whose name is then written out in full.
		keys = new String[] 	{"Bundle-Category",
								"Bundle-ClassPath", "Bundle-Copyright", "Bundle-Description",
								"Bundle-Name", "Bundle-NativeCode", "Export-Package",
								"Export-Service", "Import-Package", "DynamicImport-Package",
								"Import-Service", "Bundle-Vendor", "Bundle-Version",
								"Bundle-DocURL", "Bundle-ContactAddress", "Bundle-Activator", "Bundle-UpdateLocation",
								"Bundle-RequiredExecutionEnvironment", "Bundle-Requirements",
								"Config", "FactoryConfig", "Provided-Services", "Tracer-Resource",
								
								/* here the index is 23*/
								"Created-By",
								
								"Manifest-Version", "Ant-Version", null,
								"Bundle-Localization",
								
								/* index is 28*/
								"Bundle-ManifestVersion",
								
								/* fragments support*/
								"Bundle-SymbolicName", "Fragment-Host", "Require-Bundle",
								
								/* here the index is 32*/
								"Name",
								
								/* here the index is 33*/
								"SHA1-Digest", "MD5-Digest",
								
								 /* here the index is 35*/
								"Eclipse-LazyStart",
								"Eclipse-AutoStart",
								/* here the index is 37*/
								"Bundle-ActivationPolicy",
								"Bundle-OperationsTimeout",
								
								/* system bundle permissions*/
								/* here the index is 39*/
								"System-Services",
								"System-ImportPackages",
								"System-ExportPackages",
								"System-GetProperties",
								"System-SetProperties"
								
		};
	}

	/**
	 * Index of "Name" in keys; a header with this id opens a new per-entry section.
	 */
	static final int name_index = 32;

	/*
	 *
	 Manifest         ::= [ <section> ]+
	 section          ::= <header> NL <entry>+ [ <nl-spaces> ]
	 header           ::= <Name:> SPACE value
	 entry            ::= header NL
	 value            ::= string [ <nl-spaces> <string> ]+
	 string           ::= UTF-8-STRING
	 nl-spaces        ::= NL SPACE
	 */


	/*
	 * Checks whether a String can be created with the given encoding.
	 */
	static boolean checkEncoding(String e) {
		// Decodes a CR LF pair to test the charset; an unknown name, or null, throws and yields
		// false.
		try {
			new String(new byte[]{13,10}, e);
			return true;
		} catch (Exception exc) {
			return false;
		}
	}

	private static String general_encoding;

	static {
		// general_encoding is still null here, so the first check fails and the fallback names are
		// tried in turn.
		if (!checkEncoding(general_encoding)) {
			general_encoding = "ISO8859_1";

			if (!checkEncoding(general_encoding)) {
				general_encoding = "Cp1252";
			}
		}
	}

	/**
	 * Contains used encoding
	 */
	private String encoding = general_encoding;

	/**
	 * Changes only the static defaults, so it affects only Manifests created afterwards: they read
	 * past the first blank line and collect the later headers into sections.
	 */
	public static void setUseSecurity() {
		s_processAttributes = true;
		s_exitAfterNl = 1;
	}

	/**
	 * Per-entry sections in file order; null until the first one is made. attrSize counts them and
	 * bounds getAttributes.
	 */
	Vector attributes = null;

	int attrSize = 0;

	/**
	 * Section that receives headers in addPair; cleared when two blank lines in a row end parsing.
	 */
	Attributes current = null;

	/**
	 * Value that check returns for a single blank line: 3 makes parseMeta store the pending header
	 * and stop, while 1 makes it store the header and read on.
	 */
	static int s_exitAfterNl = 3;
	int exitAfterNl = s_exitAfterNl;

	static boolean s_processAttributes = false;
	boolean processAttributes = s_processAttributes;

	/**
	 * Section state set by emptyLine and read by addPair: 2 means the next header opens a new
	 * section; 3 does the same and leaves 2 for the header after it; 1 and 0 send headers to the
	 * current section.
	 */
	int nl = 0;

	/**
	 * main is 0 while headers go to the main table, 1 after a blank line, and 3 once a header
	 * follows it; from then on putIt hands headers to addPair. first_nl marks that the previous
	 * line was blank.
	 */
	int main = 0;
	boolean first_nl = false;
	
	/**
	 * Header name read but not yet stored; its value collects in gbuff until putIt runs.
	 */
	protected String name;

	protected CharBuffer gbuff;
	
	/**
	 * Set when any value starts with '%'.
	 */
	protected boolean localized = false;

	/**
	 * When true, a colon must be followed by a space, or check throws.
	 */
	public boolean leadingSpace = true;

	public boolean trimValues = false;
	
	public Manifest(int n) {
		super(n);
	}

	public Manifest(InputStream is) throws IOException {
		this(true, is);
	}

	/**
	 * Closes the stream only when close is true, and then also when parsing throws.
	 */
	public Manifest(boolean close, InputStream is) throws IOException {
		this(30);
		if (is != null) {
			try {
				parseStream(is, 4192);
			} finally {
				if (close) {
					is.close();
				}
			}
		}
	}

	/**
	 * gbuff must exist before parseMeta, because check and putIt write to it.
	 */
	public void parseStream(InputStream is, int bufferSize) throws IOException {
		gbuff = new CharBuffer(700);
		parseMeta(is, bufferSize);
		gbuff = null;
	}

	/**
	 * Reuses parseMeta's read buffer as the output buffer for writeFile, so output is flushed in
	 * chunks of bufferSize (500 if not positive).
	 */
	public void parseStream(InputStream is, int bufferSize,
							OutputStream os, File file)
			throws IOException {
		gbuff = new CharBuffer(700);
		byte[] buff = parseMeta(is, bufferSize);
		gbuff = null;
		if (os != null) writeFile(buff, os, file);
	}

	/**
	 * Keeps the current charset when enc cannot decode.
	 */
	public void setEncoding(String enc) {
		if (checkEncoding(enc)) {
			encoding = enc;
		}
	}

	/**
	 * Writes the main headers first. Only when processAttributes is set does it then write each
	 * section, with Name first and the other keys after. cnt is the buffer fill level passed
	 * through every write call; the buffer is flushed when full and once at the end.
	 */
	protected void writeFile(byte[] buff, OutputStream os, File file)
			throws IOException {
		int cnt = 0;

		Enumeration e = super.keys();
		while (e.hasMoreElements()) {
			XString h = (XString) e.nextElement();
			cnt = writeKey(h, buff, os, cnt);
			cnt = writeValue((String) super.get(h), buff, os, cnt);
		}

		if (processAttributes) {
			Attributes a = null;
			XString[] xstr = getXStrings();
			if (attributes != null) {
				for (int i = 0; i < attributes.size(); i++) {
					a = (Attributes) attributes.elementAt(i);

					cnt = writeKey((byte) name_index, buff, os, cnt);
					cnt = writeValue((String) a.get0(xstr[name_index]), buff, os, cnt);
					Enumeration keys = a.xkeys();
					while (keys.hasMoreElements()) {
						XString h = (XString) keys.nextElement();
						if (h == xstr[name_index]) continue;
						cnt = writeKey(h, buff, os, cnt);
						cnt = writeValue((String) a.get0(h), buff, os, cnt);
					}
				}
			}
		}

		if (cnt > 0) {
			os.write(buff, 0, cnt);
		}
	}

	protected int writeKey(XString h, byte[] buff, OutputStream os, int cnt)
			throws IOException {
		// A known header is one byte, its index; any other is the marker 26 followed by its name
		// as a length-prefixed value.
		if (h.id != -1) return writeKey((byte) h.id, buff, os, cnt);

		cnt = writeKey((byte) 26, buff, os, cnt);
		return writeValue(h.s, buff, os, cnt);
	}

	protected int writeKey(byte key, byte[] buff, OutputStream os, int cnt)
			throws IOException {
		// Flushes a full buffer first, so there is always room for the byte.
		if (cnt == buff.length) {
			os.write(buff, 0, cnt);
			cnt = 0;
		}
		buff[cnt++] = key;

		return cnt;
	}

	/**
	 * Writes a 4-byte big-endian byte count, then the value encoded with this manifest's charset,
	 * flushing whenever the buffer fills. With a 10-byte buffer, cnt 2 and a 12-byte value: the
	 * count brings cnt to 6, 4 bytes fill the buffer, which is written, and the other 8 go to its
	 * start, so 8 is returned.
	 */
	protected int writeValue(String value,
							 byte[] buff, OutputStream os,
							 int cnt)
			throws IOException {
		// Flushes early so the four count bytes never straddle a flush.
		if (cnt + 4 > buff.length) {
			os.write(buff, 0, cnt);
			cnt = 0;
		}
		byte[] bytes = value.getBytes(encoding);
		int size = bytes.length;
		buff[cnt++] = (byte) (size >> 24);
		buff[cnt++] = (byte) (size >> 16);
		buff[cnt++] = (byte) (size >> 8);
		buff[cnt++] = (byte) size;

		if (size > 0) {
			if (cnt == buff.length) {
				os.write(buff, 0, cnt);
				cnt = 0;
			}
			while (size > buff.length - cnt) {
				// bytes.length - size is the offset of the first byte not yet copied.
				System.arraycopy(bytes, bytes.length - size, buff,
						cnt, buff.length - cnt);
				os.write(buff, 0, buff.length);
				size -= buff.length - cnt;
				cnt = 0;
			}
			System.arraycopy(bytes, bytes.length - size,
								buff, cnt, size);
			cnt += size;
		}
		return cnt;
	}

	// Caching properties for optimisation.
	protected XString[] getXStrings() {
		return xstrings;
	}

	// Caching properties for optimisation.
	protected XString makeKey(String s, int i,
							  XString[] xstr) {
		// Creates the key for an index once and returns that same object from then on.
		if (xstr[i] == null) xstr[i] = new XString(s, i);
		return xstr[i];
	}

	// Caching properties for optimisation.
	protected String[] getKeys() {
		return keys;
	}

	/**
	 * Reads the binary form written by writeFile until the stream ends. Each record is a key byte
	 * followed by a value. Records before the first Name go to the main table; each Name starts a
	 * new section, and later records go to that section.
	 */
	public void parseFile(InputStream is, int bufferSize)
			throws IOException {
		String[] keys = getKeys();
		XString[] xstr = getXStrings();
		byte[] buff = new byte[bufferSize <= 0 ? 500 : bufferSize];
		// len[0] is the number of bytes in buff and len[1] the next read position; both start at
		// 0, so the first read refills.
		int[] len = {0,0};

		int id = 0;
		Attributes a = null;
		while (true) {
			switch (id = getKey(is, buff, len)) {
			case -1:
				return;
			// Unknown header: its name comes first as a value, then its value.
			case 26:
				if (a != null) {
					a.put0(new XString(getValue(is, buff, len).intern()),
							getValue(is, buff, len));
				} else {
					super.put(new XString(getValue(is, buff, len).intern()),
							getValue(is, buff, len));
				}
				break;
			case name_index:
				a = new Attributes(10, this);
				a.put0(makeKey("Name", name_index, xstr),
						getValue(is, buff, len));
				if (attributes == null) attributes = new Vector(5);
				attributes.addElement(a);
				++attrSize;
				break;
			default:
				if (a != null) {
					a.put0(makeKey(keys[id], id, xstr),
							getValue(is, buff, len));
				} else {
					super.put(makeKey(keys[id], id, xstr),
							getValue(is, buff, len));
				}
			}
		}
	}
	
	/**
	 * Returns the next byte, refilling buff when it is used up, or -1 at end of stream.
	 */
	private byte getKey(InputStream is, byte[] buff,
							int[] len)
			throws IOException {
		if (len[1] == len[0]) {
			len[0] = is.read(buff, 0, buff.length);
			if (len[0] == -1) return -1;
			len[1] = 0;
		}
		return buff[len[1]++];
	}

	private String getValue(InputStream is, byte[] buff,
							int[] len) throws IOException {
		int l = 0;
		// Builds the 4-byte big-endian length, refilling between bytes if needed; the bytes
		// 0,0,1,4 give 260.
		for (int i = 24; i >= 0; i -= 8) {
			if (len[1] == len[0]) {
				len[0] = is.read(buff, 0, buff.length);
				if (len[0] == -1) {
					throw new IOException("Wrong storage manifest file format");
				}
				len[1] = 0;
			}
			l |= (buff[len[1]++] & 255) << i;
		}

		// A zero length returns at once without touching the buffer further.
		if (l == 0) return "";
		if (len[1] == len[0]) {
			len[0] = is.read(buff, 0, buff.length);
			if (len[0] == -1) {
				throw new IOException("Wrong storage manifest file format");
			}
			len[1] = 0;
		}
		StringBuffer strBuff = new StringBuffer(l);
		// Decodes what is buffered and refills until the rest of the value fits in buff.
		while (l > len[0] - len[1]) {
			strBuff.append(new String(buff, len[1],
					len[0] - len[1], encoding));
			l -= len[0] - len[1];
			len[0] = is.read(buff, 0, buff.length);
			if (len[0] == -1) {
				throw new IOException("Wrong storage manifest file format");
			}
			len[1] = 0;
		}
		strBuff.append(new String(buff, len[1], l, encoding));
		len[1] += l;
		if (strBuff.length() > 0 && strBuff.charAt(0) == '%') {
			localized = true;
		}
		// Short values are interned so that repeated values share one instance.
		return strBuff.length() > 50 ? strBuff.toString()
				: strBuff.toString().intern();
	}


	/**
	 * Splits the stream into lines ended by LF, CR or CR LF and passes each line to check. The
	 * result decides what happens next: 0 stops, 1 stores the pending header and reads on, 2 reads
	 * on, and 3 stores the header and stops. A line split across two reads is kept in strBuff and
	 * joined by check. Returns the read buffer for reuse.
	 */
	private byte[] parseMeta(InputStream is, int bufferSize)
			throws IOException {
		XString[] xstr = getXStrings();

		CharBuffer strBuff = new CharBuffer(31);

		byte[] buff = new byte[bufferSize <= 0 ? 500 : bufferSize];
		int len = 0;
		int cnt = 0;
		int beg = 0;

		boolean afterCr = false;
		try {
			while ((len = is.read(buff, 0, buff.length)) != -1) {
				while (true) {
					// End of the bytes read so far: keep the unfinished line and read more.
					if (cnt == len) {
						if (cnt != beg) {
							strBuff.append(new String(buff, beg,
									cnt - beg,
									encoding));
						}
						beg = 0;
						cnt = 0;
						break;
					}
					if (buff[cnt] == 10) {
						// This LF follows a CR that ended the previous read, so its line was
						// already handled.
						if (afterCr) {
							afterCr = false;
							beg = ++cnt;
							continue;
						}

						switch (check(strBuff, new String(buff, beg,
								cnt - beg,
								encoding), xstr)) {
						case 0:
							return buff;
						case 1:
							if (name != null) {
								putIt(xstr);
							}
							beg = ++cnt;
							continue;
						case 2:
							beg = ++cnt;
							continue;
						case 3:
							if (name != null) putIt(xstr);
							return buff;
						}
					}

					if (buff[cnt] == 13) {
						switch (check(strBuff, new String(buff, beg,
								cnt - beg,
								encoding), xstr)) {
						case 0:
							return buff;
						case 1:
							if (name != null) putIt(xstr);
						case 2:
							beg = ++cnt;
							break;
						case 3:
							if (name != null) putIt(xstr);
							return buff;
						}
						// The CR was the last byte read; afterCr lets an LF at the start of the
						// next read be skipped.
						if (cnt == len) {
							beg = cnt = 0;
							afterCr = true;
							break;
						} else {
							// Skips the LF of a CR LF pair.
							beg = buff[cnt] == 10 ? ++cnt : cnt;
						}
						continue;
					}
					++cnt;
				}
			}
			// The stream ended without a final line break, so the last line is handled here.
			check(strBuff, new String(buff, beg,
					cnt - beg,
					encoding), xstr);

			if (name != null) putIt(xstr);
			return buff;
		} finally {
			// Resets parser state, even after an exception, so later parsing starts clean.
			nl = main = 0;
			first_nl = false;
			current = null;
			name = null;
			gbuff = null;
		}
	}

	/**
	 * Stores the pending name with the text collected in gbuff. With main 0 it goes to the main
	 * table. With main 1 (a blank line seen, no header since) it still goes there, but main
	 * becomes 3, so later headers go through addPair.
	 */
	private void putIt(XString[] xstr) {
		int len = gbuff.length();

		if (len > 0 && gbuff.charAt(0) == '%') {
			localized = true;
		}
		
		String value = gbuff.substring(0, len);
		if (trimValues) value = value.trim();

		switch (main) {
		case 1:
			main = 3;
		case 0:
			super.put(createKey(name.intern()),value);
			break;
		case 3:
			addPair(name.intern(),
					value, xstr);
			break;
		}
		name = null;
	}


	/**
	 * Places a header according to nl. With 0 it joins current; with 1 it joins current and sets
	 * nl to 2. With 2 it opens a new section whose Name is v, whatever n is, and nl goes back to
	 * 0. With 3 it does the same but leaves nl at 2, so the next header opens another section.
	 */
	protected void addPair(String n, String v, XString[] xstr) {
		int tmp_nl = 0;
		switch (nl) {
		case 1: nl = 2;
		case 0:
			current.put(n, v);
			break;
		case 3:
			tmp_nl = 2;
		case 2:
			current = new Attributes(10, this);
			current.put0(makeKey("Name", name_index, xstr), v);
			if (attributes == null) attributes = new Vector(10);
			attributes.addElement(current);
			++attrSize;
			nl = tmp_nl;
			break;
		}
	}

	public Vector getEntries() {
		return attributes;
	}

	public Attributes getAttributes(String name) {
		return getAttributes(name, name_index);
	}

	/**
	 * Linear search for the section whose Name value equals name; null when none matches or there
	 * are no sections.
	 */
	Attributes getAttributes(String name, int name_index/*is constant*/) {
		XString[] xstr = getXStrings();
		Attributes a = null;
		for (int i = 0; i < attrSize; i++) {
			a = (Attributes) attributes.elementAt(i);
			if (name.equals(a.get0(xstr[name_index]))) return a;
		}
		return null;
	}




	/**
	 * Always returns an entry; when no section has the zip entry's name, the entry gets a new
	 * empty Attributes.
	 */
	public JarEntry getJarEntry(ZipEntry ze) {
		if (attributes == null) return new JarEntry(new Attributes(1, this), ze);

		Attributes a = getAttributes(ze.getName());
		return new JarEntry(a == null	?
						new Attributes(1, this)	:
										a,
							ze);
	}

	// Caching properties for optimisation.
	protected XString createKey(String s) {
		// Maps a known header name to its cached indexed key, or makes a plain XString. Names are
		// compared with ==, so s must be interned, as put and putIt ensure; an equal but
		// non-interned string gets a plain key.
		XString[] xstr = getXStrings();
		// Each case value is the character code of the first letter of the names it tests.
		switch (s.charAt(0)) {
		case 66:
			if (s == "Bundle-Category") {
				return makeKey(s, 0, xstr);
			}
			if (s == "Bundle-ClassPath") {
				return makeKey(s, 1, xstr);
			}
			if (s == "Bundle-Copyright") {
				return makeKey(s, 2, xstr);
			}
			if (s == "Bundle-Description") {
				return makeKey(s, 3, xstr);
			}
			if (s == "Bundle-Name") {
				return makeKey(s, 4, xstr);
			}
			if (s == "Bundle-NativeCode") {
				return makeKey(s, 5, xstr);
			}
			if (s == "Bundle-Vendor") {
				return makeKey(s, 11, xstr);
			}
			if (s == "Bundle-Version") {
				return makeKey(s, 12, xstr);
			}
			if (s == "Bundle-DocURL") {
				return makeKey(s, 13, xstr);
			}
			if (s == "Bundle-ContactAddress") {
				return makeKey(s, 14, xstr);
			}
			if (s == "Bundle-Activator") {
				return makeKey(s, 15, xstr);
			}
			if (s == "Bundle-UpdateLocation") {
				return makeKey(s, 16, xstr);
			}
			if (s == "Bundle-RequiredExecutionEnvironment") {
				return makeKey(s, 17, xstr);
			}
			if (s == "Bundle-Requirements") {
				return makeKey(s, 18, xstr);
			}
			if (s == "Bundle-Localization") {
				return makeKey(s, 27, xstr);
			}
			if (s == "Bundle-ManifestVersion") {
				return makeKey(s, 28, xstr);
			}
			if (s == "Bundle-SymbolicName") {
				return makeKey(s, 29, xstr);
			}
			if (s == "Bundle-ActivationPolicy") {
				return makeKey(s, 37, xstr);
			}
			if (s == "Bundle-OperationsTimeout") {
				return makeKey(s, 38, xstr);
			}
			break;

		case 70:
			if (s == "FactoryConfig") {
				return makeKey(s, 20, xstr);
			}
			if (s == "Fragment-Host") {
				return makeKey(s, 30, xstr);
			}
			break;

		case 69:
			if (s == "Export-Package") {
				return makeKey(s, 6, xstr);
			}
			if (s == "Export-Service") {
				return makeKey(s, 7, xstr);
			}
			if (s == "Eclipse-LazyStart") {
				return makeKey(s, 35, xstr);
			}
			if (s == "Eclipse-AutoStart") {
				return makeKey(s, 36, xstr);
			}
			break;

		case 67:
			if (s == "Config") {
				return makeKey(s, 19, xstr);
			}
			if (s == "Created-By") {
				return makeKey(s, 23, xstr);
			}
			break;

		case 68:
			if (s == "DynamicImport-Package") {
				return makeKey(s, 9, xstr);
			}
			break;

		case 73:
			if (s == "Import-Package") {
				return makeKey(s, 8, xstr);
			}
			if (s == "Import-Service") {
				return makeKey(s, 10, xstr);
			}
			break;

		case 77:
			if (s == "Manifest-Version") {
				return makeKey(s, 24, xstr);
			}
			if (s == "MD5-Digest") {
				return makeKey(s, 34, xstr);
			}
			break;

		case 80:
			if (s == "Provided-Services") {
				return makeKey(s, 21, xstr);
			}
			break;

		case 82:

			if (s == "Require-Bundle") {
				return makeKey(s, 31, xstr);
			}
			break;

		case 83:
			if (s == "SHA1-Digest") {
				return makeKey(s, 33, xstr);
			}
			break;
		case 65:
			if (s == "Ant-Version") {
				return makeKey(s, 25, xstr);
			}
			break;

		case 78:
			if (s == "Name") {
				return makeKey(s, name_index, xstr);
			}
			break;

		case 84:
			if (s == "Tracer-Resource") {
				return makeKey(s, 22, xstr);
			}
			break;
		}
		return new XString(s);
	}


	/**
	 * Handles one line. It first joins the line with any piece kept in strBuff. A blank line goes
	 * to emptyLine. A line starting with a space or lower character continues the value, and its
	 * text after the first character is appended to gbuff. Any other line is a header: any pending
	 * header is stored, and the new name and value are taken. Returns 2 to go on.
	 */
	private int check(CharBuffer strBuff, String str,
							   XString[] xstr)
			throws IOException {
		char[] chars = null;
		if (strBuff.length() == 0) {
			chars = str.toCharArray();
		} else {
			chars = new char[strBuff.length() + str.length()];
			strBuff.getChars(0, strBuff.length(), chars, 0);
			str.getChars(0, str.length(), chars, strBuff.length());
			strBuff.setLength(0);
		}

		if (chars.length == 0) {
			// Blank line: 0 if it is the second blank line in a row, otherwise exitAfterNl.
			return emptyLine() ? 0 : exitAfterNl;
		}

		int cnt = 0;
		boolean empty = false;
		boolean isName = chars[0] > ' ';
		boolean hasLeadingSpace = false;
		if (isName) {
			empty = true;
all_loop:
			for (;cnt < chars.length; cnt++) {
				if (chars[cnt] > ' ') {
					empty = false;
					if (chars[cnt] == ':') {
						if (cnt != chars.length - 1 &&
								chars[cnt + 1] == ' ') {
							hasLeadingSpace = true;
							break;
						}

						if (leadingSpace) {
							throw new IOException("Wrong Manifest Format");
						}
						break all_loop;
					}
				}
			}
		}

		if (empty) return emptyLine() ? 0 : exitAfterNl;
		first_nl = false;

		// A header line with no colon is rejected.
		if (isName && cnt == chars.length) {
			throw new IOException("Wrong Manifest Format");
		}

		if (!isName) {
			gbuff.append(chars, 1, chars.length - 1);
			return 2;
		}

		// A new header ends the previous one, so it is stored now; if none is pending after a
		// blank line, later headers go to sections.
		if (name != null) {
			putIt(xstr);
		} else if (main == 1) {
			main = 3;
		}
		
		this.name = new String(chars, 0, cnt);
		cnt += hasLeadingSpace ? 2 : 1;

		gbuff.setLength(0);
		gbuff.append(chars, cnt, chars.length - cnt);

		return 2;
	}

	public Enumeration keys() {
		return new XEnumeration(super.keys());
	}

	public Object put(Object key, Object val) {
		// Interned first because createKey matches known names by identity.
		return super.put(createKey(((String) key).intern()), val);
	}

	public Object get(Object key) {
		XString k;

		// A String key is wrapped in an XString so it is looked up with the same key type that is
		// stored.
		if (key instanceof XString) {
			k = (XString) key;
		} else if (key instanceof String) {
			k = new XString((String) key);
		} else {
			throw new IllegalArgumentException("Unsupported type: '" + (key == null ? key : key.getClass()) + "'!");
		}
		return super.get(k);
	}

	/**
	 * Returns true on the second blank line in a row, also dropping current. Otherwise, when
	 * sections are kept, it updates nl: the first blank line after the main headers sets 2, and
	 * later blank lines turn 2 into 3 and anything else into 1.
	 */
	protected boolean emptyLine() {
		if (emptyLine0()) {
			current = null;
			return true;
		}
		if (processAttributes)
			nl = main == 1 ? 2 : (nl == 2 ? 3 : 1);

		return false;
	}

	protected boolean emptyLine0() {
		// Records in main that a blank line was seen, then reports whether the previous line was
		// blank too.
		main |= 1;

		if (first_nl) return true;
		first_nl = true;
		return false;
	}

	/**
	 * Prints the main table and then each section, or NULL when there are no sections.
	 */
	public String toString() {
		String str = "MAIN: " + super.toString() + "\nATTRIBUTES: ";

		if (attributes == null) return str + "NULL";

		for (int i = 0; i < attributes.size(); i++) {
			Attributes a = (Attributes) attributes.elementAt(i);
			str += "\n    ---" + a.toString();
		}
		return str;
	}
}
