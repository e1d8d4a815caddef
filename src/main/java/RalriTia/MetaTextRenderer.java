package RalriTia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fonts of one PDF document (PdfRenderer.drawText): picks each text run's font file, encodes the run as
 * glyph ids and, when the document is finished, embeds the fonts used as TrueType subsets (Type0,
 * Identity-H, with a ToUnicode map so text can be extracted). A run with no usable TrueType file
 * falls back to the standard Helvetica family with WinAnsi encoding.
 */
class MetaTextRenderer
{
	// WinAnsi codes 0x80-0x9f; 0 where the code is unused
	private static final String WIN_ANSI_HIGH = "\u20ac\0\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\0\u017d\0"
		+ "\0\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\0\u017e\u0178";
	/**
	 * Indexed by the style bits: 0 plain, 1 bold, 2 oblique, 3 both.
	 */
	private static final String[] HELVETICA = {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};

	/** A font of the document: its object, its file (null for a standard font) and the glyphs used. */
	static class FontUse
	{
		int object;
		PDFTTFFontFile file;
		String standardName;
		/**
		 * A TreeMap keeps glyph ids ascending, so the widths and the ToUnicode entries are written
		 * in id order.
		 */
		TreeMap glyphs = new TreeMap();   // glyph id -> the text it shows
	}

	private PdfRenderer doc;
	/**
	 * Keyed by "file:face", or by the Helvetica name, so every run in one font shares one PDF
	 * object.
	 */
	private HashMap uses = new HashMap();

	MetaTextRenderer(PdfRenderer doc)
	{
		this.doc = doc;
	}

	/**
	 * The font of a run: its own file, else the file FontRegistry finds for its family and style,
	 * else Helvetica. synthesis[0] receives the style bits to synthesise (1 bold, 2 italic).
	 */
	FontUse select(TextSegment s, int[] synthesis)
	{
		// Bits 1 and 2 of the font style select bold and italic.
		int style = (s.font != null) ? s.font.getStyle() & 3 : 0;
		synthesis[0] = (s.bold ? 1 : 0) | (s.italic ? 2 : 0);
		// A font file that cannot be opened falls through to the family lookup.
		PDFTTFFontFile file = (s.fontFile != null) ? PDFTTFFontFile.open(s.fontFile, s.fontIndex) : null;
		if ((file == null) && (s.fontFamily != null))
		{
			try
			{
				// Registry errors are ignored, and the run goes on to Helvetica.
				FontRegistry.PhysicalFont p = FontRegistry.findFont(s.fontFamily, style | synthesis[0]);
				if ((p != null) && ((file = PDFTTFFontFile.open(p.fileName, p.faceIndex)) != null))
					synthesis[0] = p.style;
			}
			catch (IOException e)
			{
			}
		}
		// Without a TrueType file, the requested style picks the Helvetica variant.
		String key = (file != null) ? file.fileName + ":" + file.faceIndex : HELVETICA[(style | synthesis[0]) & 3];
		// A Helvetica variant already carries the style, so nothing is synthesised.
		if (file == null)
			synthesis[0] = 0;
		FontUse f = (FontUse)uses.get(key);
		if (f == null)
		{
			uses.put(key, f = new FontUse());
			// The object number is reserved now and filled in by writeFonts, so text can refer to
			// it before the font is written.
			f.object = doc.reserveObject();
			f.file = file;
			f.standardName = key;
		}
		return f;
	}

	/** The text as a hex string of the font's codes: glyph ids, or WinAnsi bytes for a standard font. */
	String encode(FontUse f, String text)
	{
		StringBuilder sb = new StringBuilder("<");
		for (int i = 0; i < text.length();)
		{
			int c = text.codePointAt(i);
			int n = Character.charCount(c);
			if (f.file == null)
			{
				int k = WIN_ANSI_HIGH.indexOf(c);
				// Codes below 0x80 and from 0xa0 to 0xff pass through unchanged. Codes 0x80 to
				// 0x9f come from the table, and anything else becomes '?'.
				hex(sb, ((c < 0x80) || ((c >= 0xa0) && (c < 0x100))) ? c : ((c > 0) && (k >= 0)) ? 0x80 + k : '?', 2);
			}
			else
			{
				// A missing character maps to glyph 0, which is still recorded and embedded.
				Integer g = Integer.valueOf(f.file.glyphId(c));
				// Only the first text seen for a glyph goes into its ToUnicode entry.
				if (!f.glyphs.containsKey(g))
					f.glyphs.put(g, text.substring(i, i + n));
				hex(sb, g.intValue(), 4);
			}
			i += n;
		}
		return sb.append('>').toString();
	}

	private static void hex(StringBuilder sb, int v, int digits)
	{
		// The set bit keeps leading zeros. For v 0x2a with 2 digits this gives "12a", of which
		// "2a" is kept.
		String s = Integer.toHexString(v | (1 << (4 * digits)));
		sb.append(s, s.length() - digits, s.length());
	}

	/** The advance of the text in ems, or -1 when the font's metrics are not at hand. */
	double width(FontUse f, String text)
	{
		if (f.file == null)
			return -1;
		long w = 0;
		for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
			w += f.file.advances[f.file.glyphId(text.codePointAt(i))];
		return (double)w / f.file.unitsPerEm;
	}

	/** Writes every font used, into the objects reserved by select. */
	void writeFonts()
	{
		for (Iterator i = uses.values().iterator(); i.hasNext();)
		{
			FontUse f = (FontUse)i.next();
			PDFTTFFontFile t = f.file;
			if (t == null)
			{
				doc.setObject(f.object, "<< /Type /Font /Subtype /Type1 /BaseFont /" + f.standardName + " /Encoding /WinAnsiEncoding >>");
				continue;
			}
			// a subset is named with a six-letter tag
			StringBuilder name = new StringBuilder();
			// h is kept non-negative, so each h % 26 is a letter. The same file and glyph set
			// always give the same tag.
			for (int k = 0, h = (t.fileName + f.glyphs.keySet()).hashCode() & 0x7fffffff; k < 6; ++k, h /= 26)
				name.append((char)('A' + h % 26));
			name.append('+').append(t.postScriptName);
			// The glyph ids stay unchanged in the subset, which is what /CIDToGIDMap /Identity
			// relies on.
			byte[] font = t.subset(f.glyphs.keySet());
			int fontFile = doc.addStream("/Length1 " + font.length, font);
			int descriptor = doc.addObject("<< /Type /FontDescriptor /FontName /" + name + " /Flags 32 /FontBBox [" + t.scaled(t.bbox[0]) + " "
				+ t.scaled(t.bbox[1]) + " " + t.scaled(t.bbox[2]) + " " + t.scaled(t.bbox[3]) + "] /ItalicAngle 0 /Ascent "
				+ t.scaled(t.ascent) + " /Descent " + t.scaled(t.descent) + " /CapHeight " + t.scaled(t.ascent)
				+ " /StemV 80 /FontFile2 " + fontFile + " 0 R >>");
			StringBuilder widths = new StringBuilder();
			StringBuilder map = new StringBuilder();
			int count = 0;
			// After every 100 entries a new bfchar block starts, holding the smaller of 100 and
			// the entries left.
			for (Iterator j = f.glyphs.entrySet().iterator(); j.hasNext(); ++count)
			{
				Map.Entry e = (Map.Entry)j.next();
				int g = ((Integer)e.getKey()).intValue();
				widths.append(g).append(" [").append(t.scaled(t.advances[g])).append("] ");
				// a ToUnicode block holds at most 100 entries
				if (count % 100 == 0)
					map.append((count > 0) ? "endbfchar\n" : "").append(Math.min(100, f.glyphs.size() - count)).append(" beginbfchar\n");
				hex(map.append('<'), g, 4);
				map.append("> <");
				String s = (String)e.getValue();
				// The text is written as UTF-16 units, so a surrogate pair gives two 4-digit
				// codes.
				for (int k = 0; k < s.length(); ++k)
					hex(map, s.charAt(k), 4);
				map.append(">\n");
			}
			int cidFont = doc.addObject("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /" + name
				+ " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /FontDescriptor " + descriptor
				+ " 0 R /W [" + widths + "] /CIDToGIDMap /Identity >>");
			int toUnicode = doc.addStream("", PdfRenderer.bytes("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n"
				+ "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n/CMapName /Adobe-Identity-UCS def\n"
				+ "/CMapType 2 def\n1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n" + map + "endbfchar\nendcmap\n"
				+ "CMapName currentdict /CMap defineresource pop\nend\nend\n"));
			doc.setObject(f.object, "<< /Type /Font /Subtype /Type0 /BaseFont /" + name + " /Encoding /Identity-H /DescendantFonts ["
				+ cidFont + " 0 R] /ToUnicode " + toUnicode + " 0 R >>");
		}
	}

	/**
	 * A TrueType face read for embedding, kept in a process-wide cache keyed by file and face index:
	 * the file's bytes, the face's tables, units per em, advance widths, bounding box, ascent and
	 * descent, and the time of last use.
	 */
	static class PDFTTFFontFile
	{
		// least recently used first
		private static LinkedHashMap cache = new LinkedHashMap(16, 0.75f, true);

		String fileName;
		int faceIndex;
		String postScriptName;
		int unitsPerEm;
		int[] advances;
		int[] bbox;
		int ascent;
		int descent;
		private byte[] data;
		private HashMap tables = new HashMap();   // tag -> {offset, length}
		private int numGlyphs;
		private boolean longOffsets;
		private int cmap;
		private int cmapFormat;
		private long lastUse;

		/** The cached face, read at its first use; null when the file is missing or not TrueType. */
		static synchronized PDFTTFFontFile open(String fileName, int faceIndex)
		{
			String key = fileName + ":" + faceIndex;
			// The cache is in access order, so get also makes this face the most recently used.
			PDFTTFFontFile f = (PDFTTFFontFile)cache.get(key);
			if (f == null)
			{
				try
				{
					f = new PDFTTFFontFile(fileName, faceIndex);
				}
				catch (Exception e)
				{
					// Failed reads are not cached, so a later call tries the file again.
					return null;
				}
				cache.put(key, f);
			}
			f.lastUse = System.currentTimeMillis();
			return f;
		}

		static synchronized String describeCache()
		{
			StringBuilder sb = new StringBuilder("=========== PDF Font File Cache Report ============\n");
			sb.append("*** Report date: ").append(new Date()).append('\n');
			sb.append("*** Format ==> FileName, FaceIndex, Bytes, LastUse\n");
			long total = 0;
			for (Iterator i = cache.values().iterator(); i.hasNext();)
			{
				PDFTTFFontFile f = (PDFTTFFontFile)i.next();
				sb.append(f.fileName).append(", ").append(f.faceIndex).append(", ").append(f.data.length).append(", ")
					.append(new Date(f.lastUse)).append('\n');
				total += f.data.length;
			}
			sb.append("*** Total: ").append(cache.size()).append(" entries, ").append(total).append(" bytes\n");
			sb.append("========= PDF Font File Cache Report End ==========\n");
			return sb.toString();
		}

		/** Drops the least recently used faces until at most limit bytes remain (0 empties the cache). */
		static synchronized void flushCache(long limit)
		{
			long total = 0;
			for (Iterator i = cache.values().iterator(); i.hasNext();)
				total += ((PDFTTFFontFile)i.next()).data.length;
			// Iteration runs from the least recently used, so older faces go first.
			for (Iterator i = cache.values().iterator(); i.hasNext() && (total > limit);)
			{
				total -= ((PDFTTFFontFile)i.next()).data.length;
				i.remove();
			}
		}

		/** Drops the faces unused for more than age seconds. */
		static synchronized void flushOldCache(int age)
		{
			// The multiplication is done in long so large ages do not overflow.
			long oldest = System.currentTimeMillis() - age * 1000L;
			for (Iterator i = cache.values().iterator(); i.hasNext();)
				if (((PDFTTFFontFile)i.next()).lastUse < oldest)
					i.remove();
		}

		private PDFTTFFontFile(String fileName, int faceIndex) throws IOException
		{
			this.fileName = fileName;
			this.faceIndex = faceIndex;
			data = Files.readAllBytes(new File(fileName).toPath());
			// a collection ("ttcf") lists the offset of each face after its 12-byte header
			int base = (u32(0) == 0x74746366) ? u32(12 + 4 * faceIndex) : 0;
			// Only the TrueType sfnt versions are accepted. Anything else throws, and open then
			// returns null.
			if ((u32(base) != 0x00010000) && (u32(base) != 0x74727565))
				throw new IOException("Not a TrueType font: " + fileName);
			// Each 16-byte directory entry holds the tag, checksum, offset and length; only the
			// offset and length are kept.
			for (int i = 0, n = u16(base + 4); i < n; ++i)
			{
				int e = base + 12 + 16 * i;
				tables.put(new String(data, e, 4, "ISO-8859-1"), new int[] {u32(e + 8), u32(e + 12)});
			}
			int head = table("head");
			unitsPerEm = u16(head + 18);
			bbox = new int[] {s16(head + 36), s16(head + 38), s16(head + 40), s16(head + 42)};
			// A nonzero indexToLocFormat means 4-byte loca offsets.
			longOffsets = (s16(head + 50) != 0);
			int hhea = table("hhea");
			ascent = s16(hhea + 4);
			descent = s16(hhea + 6);
			// Glyphs past the last hmtx entry reuse its advance, hence the min below.
			int metrics = u16(hhea + 34);
			numGlyphs = u16(table("maxp") + 4);
			advances = new int[numGlyphs];
			for (int g = 0; g < numGlyphs; ++g)
				advances[g] = u16(table("hmtx") + 4 * Math.min(g, metrics - 1));
			// the Unicode character map: full repertoire (format 12) before BMP (format 4)
			int c = table("cmap");
			for (int i = 0, n = u16(c + 2); i < n; ++i)
			{
				int platform = u16(c + 4 + 8 * i);
				int sub = c + u32(c + 8 + 8 * i);
				int format = u16(sub);
				// Only Unicode encodings count: platform 0, or platform 3 with encoding up to 10.
				// Format 12 replaces an earlier format 4, but never the reverse.
				if (((platform == 0) || ((platform == 3) && (u16(c + 6 + 8 * i) <= 10))) && ((format == 12) || ((format == 4)
					&& (cmapFormat != 12))))
				{
					cmap = sub;
					cmapFormat = format;
				}
			}
			postScriptName = readPostScriptName();
		}

		private String readPostScriptName() throws IOException
		{
			String name = null;
			int t = table("name");
			int strings = t + u16(t + 4);
			for (int i = 0, n = u16(t + 2); (i < n) && (name == null); ++i)
			{
				int r = t + 6 + 12 * i;
				// Only name id 6, the PostScript name, is used.
				if (u16(r + 6) != 6)
					continue;
				int platform = u16(r);
				// Platform 1 strings are single-byte; all others are read as UTF-16BE.
				name = new String(data, strings + u16(r + 10), u16(r + 8), (platform == 1) ? "ISO-8859-1" : "UTF-16BE");
			}
			StringBuilder sb = new StringBuilder();
			// Whitespace, non-ASCII and PDF delimiter characters are dropped, since the name goes
			// into a PDF name. If none are left, the name is "Font".
			for (int i = 0; (name != null) && (i < name.length()); ++i)
				if ((name.charAt(i) > ' ') && (name.charAt(i) < 127) && ("()<>[]{}/%#".indexOf(name.charAt(i)) < 0))
					sb.append(name.charAt(i));
			return (sb.length() > 0) ? sb.toString() : "Font";
		}

		private int u16(int p)
		{
			return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
		}

		private int s16(int p)
		{
			return (short)u16(p);
		}

		private int u32(int p)
		{
			// Values of 2^31 and above come out negative as int.
			return (u16(p) << 16) | u16(p + 2);
		}

		private int table(String tag)
		{
			return ((int[])tables.get(tag))[0];
		}

		int scaled(int v)
		{
			// This converts to 1000 units per em. An advance of 1229 at 2048 units per em gives
			// 600.
			return v * 1000 / unitsPerEm;
		}

		/** The glyph id of a character, 0 when the font lacks it. */
		int glyphId(int c)
		{
			if (cmapFormat == 12)
			{
				// Format 12 groups are 12 bytes each: start, end and first glyph.
				for (int i = 0, n = u32(cmap + 12); i < n; ++i)
				{
					int g = cmap + 16 + 12 * i;
					if ((c >= u32(g)) && (c <= u32(g + 4)))
						return checked(u32(g + 8) + c - u32(g));
				}
				return 0;
			}
			if ((cmapFormat != 4) || (c > 0xffff))
				return 0;
			// segCountX2 holds twice the number of segments.
			int segments = u16(cmap + 6) / 2;
			for (int i = 0; i < segments; ++i)
			{
				// endCode is ascending, so the first segment ending at or after c is the only
				// candidate.
				if (c > u16(cmap + 14 + 2 * i))
					continue;
				int start = cmap + 16 + 2 * segments + 2 * i;
				if (c < u16(start))
					return 0;
				// idDelta is applied modulo 65536 through the & 0xffff.
				int delta = u16(start + 2 * segments);
				int rangeOffset = start + 4 * segments;
				if (u16(rangeOffset) == 0)
					return checked((c + delta) & 0xffff);
				// The idRangeOffset is counted from its own position, then 2 bytes per character
				// from the segment start.
				int g = u16(rangeOffset + u16(rangeOffset) + 2 * (c - u16(start)));
				return (g == 0) ? 0 : checked((g + delta) & 0xffff);
			}
			return 0;
		}

		private int checked(int g)
		{
			// Ids beyond the glyph count map to glyph 0.
			return (g < numGlyphs) ? g : 0;
		}

		private int glyphStart(int g)
		{
			// Short loca offsets are stored halved.
			return longOffsets ? u32(table("loca") + 4 * g) : 2 * u16(table("loca") + 2 * g);
		}

		// Marks a glyph and, for a composite glyph, its components
		private void mark(int g, boolean[] keep)
		{
			// Already-marked glyphs return at once, so shared components are walked only once.
			if ((g >= numGlyphs) || keep[g])
				return;
			keep[g] = true;
			int p = table("glyf") + glyphStart(g);
			// An empty glyph, or one with contours (a count of 0 or more), has no components.
			if ((glyphStart(g + 1) <= glyphStart(g)) || (s16(p) >= 0))
				return;
			int flags;
			// The 10-byte glyph header is skipped; each component is then flags, glyph index and
			// arguments.
			p += 10;
			do
			{
				flags = u16(p);
				mark(u16(p + 2), keep);
				// The arguments take 4 bytes if flag 1 is set, otherwise 2. The scale takes 2, 4
				// or 8 bytes for flags 8, 0x40 or 0x80. Flag 0x20 means more components follow.
				p += 4 + (((flags & 1) != 0) ? 4 : 2) + (((flags & 8) != 0) ? 2 : ((flags & 0x40) != 0) ? 4 : ((flags & 0x80) != 0) ? 8 : 0);
			}
			while ((flags & 0x20) != 0);
		}

		/**
		 * A font program with the glyphs used (and their components and glyph 0) at their own ids,
		 * the others empty, and only the tables a PDF TrueType font needs.
		 */
		byte[] subset(Collection used)
		{
			// Glyph 0 is always kept.
			boolean[] keep = new boolean[numGlyphs];
			mark(0, keep);
			for (Iterator i = used.iterator(); i.hasNext();)
				mark(((Integer)i.next()).intValue(), keep);
			ByteArrayOutputStream glyf = new ByteArrayOutputStream();
			// Loca has numGlyphs + 1 long offsets; the last marks the end of the final glyph.
			byte[] loca = new byte[4 * (numGlyphs + 1)];
			for (int g = 0; g <= numGlyphs; ++g)
			{
				int offset = glyf.size();
				for (int k = 0; k < 4; ++k)
					loca[4 * g + k] = (byte)(offset >> (24 - 8 * k));
				// Dropped glyphs repeat the previous offset, so they read as empty.
				if ((g < numGlyphs) && keep[g])
				{
					glyf.write(data, table("glyf") + glyphStart(g), glyphStart(g + 1) - glyphStart(g));
					while (glyf.size() % 4 != 0)
						glyf.write(0);
				}
			}
			// The tags must stay in sorted order, since the table directory has to be sorted by
			// tag.
			String[] tags = {"cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep"};
			byte[][] parts = new byte[tags.length][];
			int count = 0;
			for (int i = 0; i < tags.length; ++i)
			{
				int[] t = (int[])tables.get(tags[i]);
				if (tags[i].equals("glyf"))
					parts[i] = glyf.toByteArray();
				else if (tags[i].equals("loca"))
					parts[i] = loca;
				else if (t != null)
				{
					parts[i] = new byte[t[1]];
					System.arraycopy(data, t[0], parts[i], 0, t[1]);
				}
				if (tags[i].equals("head"))
				{
					// no whole-file checksum; long loca offsets
					for (int k = 8; k < 12; ++k)
						parts[i][k] = 0;
					parts[i][50] = 0;
					parts[i][51] = 1;
				}
				count += (parts[i] != null) ? 1 : 0;
			}
			// For 9 tables the entry selector is 3, the search range 128 and the range shift 16.
			int entrySelector = 31 - Integer.numberOfLeadingZeros(count);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int[] header = {0x0001, 0x0000, count, 16 << entrySelector, entrySelector, 16 * count - (16 << entrySelector)};
			for (int i = 0; i < header.length; ++i)
				write(out, header[i], 2);
			int offset = 12 + 16 * count;
			for (int i = 0; i < tags.length; ++i)
			{
				if (parts[i] == null)
					continue;
				int sum = 0;
				for (int k = 0; k < parts[i].length; ++k)
					sum += (parts[i][k] & 0xff) << (24 - 8 * (k % 4));
				out.write(PdfRenderer.bytes(tags[i]), 0, 4);
				write(out, sum, 4);
				write(out, offset, 4);
				write(out, parts[i].length, 4);
				// Each table starts on a 4-byte boundary, matching the padding written below.
				offset += (parts[i].length + 3) & ~3;
			}
			for (int i = 0; i < tags.length; ++i)
			{
				if (parts[i] == null)
					continue;
				out.write(parts[i], 0, parts[i].length);
				for (int k = parts[i].length; k % 4 != 0; ++k)
					out.write(0);
			}
			return out.toByteArray();
		}

		private static void write(ByteArrayOutputStream out, int v, int n)
		{
			for (int s = 8 * (n - 1); s >= 0; s -= 8)
				out.write(v >> s);
		}
	}
}
