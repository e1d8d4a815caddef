package RalriTia;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class FontRegistry
{
    private static class FontFamily
    {
        private String name;
        private int style;

        FontFamily()
        {
        }

        static String getName(FontFamily f)
        {
            return f.name;
        }

        static int getStyle(FontFamily f)
        {
            return f.style;
        }

        static void setStyle(FontFamily f, int value)
        {
            f.style = value;
        }

        static void setName(FontFamily f, String value)
        {
            f.name = value;
        }
    }

    static class PhysicalFont
    {
        String fileName;
        int faceIndex;
        int style;

        PhysicalFont()
        {
        }
    }

    private static class FontFileReader
    {
        private RandomAccessFile file;
        private byte[] buffer = new byte[256];
        private char[] charBuffer = new char[256];

        FontFileReader(String fileName)
            throws FileNotFoundException
        {
            file = new RandomAccessFile(fileName, "r");
        }

        private void fill(int len)
            throws IOException
        {
            if (len > buffer.length)
                buffer = new byte[((len + 255) >> 8) << 8];
            if (len != file.read(buffer, 0, len))
                throw new EOFException();
        }

        private int readUnsignedShort()
            throws IOException
        {
            fill(2);
            return ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
        }

        private int readInt()
            throws IOException
        {
            fill(4);
            return ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) |
                (buffer[3] & 0xFF);
        }

        private void seek(int pos)
            throws IOException
        {
            file.seek(pos);
        }

        private int getPosition()
            throws IOException
        {
            return (int)file.getFilePointer();
        }

        private String readLatin1String(int len)
            throws IOException
        {
            fill(len);
            try
            {
                return new String(buffer, 0, len, "ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                return new String(buffer, 0, len);
            }
        }

        private String readUtf16String(int len)
            throws IOException
        {
            fill(len);
            len = len / 2;
            if (len > charBuffer.length)
                charBuffer = new char[((len + 255) >> 8) << 8];
            for (int j = 0; j < len; ++j)
                charBuffer[j] = (char)(((buffer[j << 1] & 0xFF) << 8) | (buffer[(j << 1) + 1] & 0xFF));
            return new String(charBuffer, 0, len);
        }

        static int readInt(FontFileReader f)
        {
            try
            {
                return f.readInt();
            }
            catch (Throwable t)
            {
                throw sneakyThrow(t);
            }
        }

        static void seek(FontFileReader f, int pos)
        {
            try
            {
                f.seek(pos);
            }
            catch (Throwable t)
            {
                throw sneakyThrow(t);
            }
        }

        static int readUnsignedShort(FontFileReader f)
        {
            try
            {
                return f.readUnsignedShort();
            }
            catch (Throwable t)
            {
                throw sneakyThrow(t);
            }
        }

        static int getPosition(FontFileReader f)
        {
            try
            {
                return f.getPosition();
            }
            catch (Throwable t)
            {
                throw sneakyThrow(t);
            }
        }

        static String readUtf16String(FontFileReader f, int len)
        {
            try
            {
                return f.readUtf16String(len);
            }
            catch (Throwable t)
            {
                throw sneakyThrow(t);
            }
        }

        static String readLatin1String(FontFileReader f, int len)
        {
            try
            {
                return f.readLatin1String(len);
            }
            catch (Throwable t)
            {
                throw sneakyThrow(t);
            }
        }

        /**
         * Rethrows any throwable without declaring it.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
            throw (T) ex;
        }

    }

    static boolean isWindows;
    static boolean isMacOs;
    private static HashMap fontMap = new HashMap();
    private static boolean fontsScanned = false;
    private static boolean defaultsRegistered = false;

    static
    {
        isWindows = System.getProperty("os.name").regionMatches(true, 0, "Windows", 0, 7);
        isMacOs = System.getProperty("os.name").indexOf("OS X") != -1;
    }

    static String buildReport()
    {
        StringWriter sb = new StringWriter();
        sb.write("=========== Font Mapper Report ============\n");
        sb.write("*** Report date: " + (new Date()).toString() + '\n');
        // the Windows font folder only on Windows; elsewhere the folders given by cd.fontpath
        String sysPath = isWindows ? new File(System.getenv("SystemRoot"), "fonts").getAbsolutePath() : System.getProperty("cd.fontpath");
        sb.write("*** Detected system font path ==> " + sysPath + '\n');
        int entries;
        synchronized (FontRegistry.class)
        {
            sb.write("*** Has " + (fontsScanned ? "" : "not ") + "scanned system font path.\n");
            sb.write("*** Format ==> FontName, FileName\n");
            entries = fontMap.size();
            for (Iterator itr = fontMap.entrySet().iterator(); itr.hasNext();)
            {
                Map.Entry entry = (Map.Entry)itr.next();
                sb.write(entry.getKey() + ", " + entry.getValue() + '\n');
            }

        }
        sb.write("*** Total: " + entries + " entries\n");
        sb.write("========= Font Mapper Report End ==========\n");
        return sb.toString();
    }

    private static void registerDefaultFonts()
    {
        if (isWindows)
        {
            registerFont("arial.ttf", 0, "Arial", 0);
            registerFont("arialbd.ttf", 0, "Arial", 1);
            registerFont("ariali.ttf", 0, "Arial", 2);
            registerFont("arialbi.ttf", 0, "Arial", 3);
            registerFont("times.ttf", 0, "Times New Roman", 0);
            registerFont("timesbd.ttf", 0, "Times New Roman", 1);
            registerFont("timesi.ttf", 0, "Times New Roman", 2);
            registerFont("timesbi.ttf", 0, "Times New Roman", 3);
            registerFont("cour.ttf", 0, "Courier New", 0);
            registerFont("courbd.ttf", 0, "Courier New", 1);
            registerFont("couri.ttf", 0, "Courier New", 2);
            registerFont("courbi.ttf", 0, "Courier New", 3);
            registerFont("verdana.ttf", 0, "Verdana", 0);
            registerFont("verdanab.ttf", 0, "Verdana", 1);
            registerFont("verdanai.ttf", 0, "Verdana", 2);
            registerFont("verdanaz.ttf", 0, "Verdana", 3);
        }
    }

    private static String findMacFont(String font, int style)
    {
        if (!isMacOs)
            return null;
        else
            return searchMacFontFiles(font, style);
    }

    private static String searchMacFontFiles(String font, int style)
    {
        String originalFont = font;
        if ((style & 1) != 0)
            font = font + " Bold";
        if ((style & 2) != 0)
            font = font + " Italic";
        String paths[] = {
            "/Library/Fonts/", "/System/Library/Fonts/"
        };
        String extensions[] = {
            ".ttf", ".ttc", ".otf"
        };
        for (int i = 0; i < paths.length; i++)
        {
            for (int j = 0; j < extensions.length; j++)
                try
                {
                    File file = new File(paths[i] + font + extensions[j]);
                    if (file.isFile())
                    {
                        String absolutePath = file.getAbsolutePath();
                        registerFont(absolutePath, 0, originalFont, style);
                        return absolutePath;
                    }
                }
                catch (Exception exception) { }
        }

        return null;
    }

    static void registerFont(String fileName, int faceIndex, String name, int style)
    {
        if (fileName != null)
            fileName = fileName.trim();
        if (name != null)
            name = name.toLowerCase().trim();
        if (ChartUtils.isEmpty(name))
            return;
        synchronized (FontRegistry.class)
        {
            if (ChartUtils.isEmpty(fileName))
                fontMap.remove(name + ":" + style);
            else
                fontMap.put(name + ":" + style, fileName + ":" + faceIndex);
        }
    }

    private static PhysicalFont lookupFont(String name, int style)
    {
        String fontSpec = null;
        int notScanned = 0;
        synchronized (FontRegistry.class)
        {
            if (!defaultsRegistered)
            {
                defaultsRegistered = true;
                registerDefaultFonts();
            }
            fontSpec = (String)fontMap.get(name.toLowerCase() + ":" + style);
            notScanned = fontsScanned ? 0 : 1;
        }
        if (notScanned != 0 & fontSpec == null)
            fontSpec = findMacFont(name, style);
        if (fontSpec == null)
            return null;
        // entries are stored as "fileName:faceIndex"
        int index = fontSpec.lastIndexOf(':');
        int faceIndex = 0;
        if (index > 0)
        {
            try
            {
                faceIndex = Integer.valueOf(fontSpec.substring(index + 1)).intValue();
            }
            catch (Exception exception)
            {
            }
            fontSpec = fontSpec.substring(0, index);
        }
        PhysicalFont font = new PhysicalFont();
        font.fileName = fontSpec;
        font.faceIndex = faceIndex;
        return font;
    }

    static PhysicalFont findFont(String name, int style)
        throws IOException
    {
        if (name != null)
            name = name.trim();
        if (ChartUtils.isEmpty(name))
            return null;
        PhysicalFont font = findFontWithFallback(name, style);
        if (font != null)
            return font;
        synchronized (FontRegistry.class)
        {
            if (fontsScanned)
                return findFontWithFallback(name, style);
            fontsScanned = true;
            scanSystemFontPaths();
        }
        return findFontWithFallback(name, style);
    }

    private static PhysicalFont findFontWithFallback(String name, int style)
    {
        int boldItalic = style & 3;
        PhysicalFont font = lookupFont(name, boldItalic);
        if (font != null)
            return font;
        if (boldItalic == 0)
            return null;
        PhysicalFont fallback;
        if (boldItalic == 3)
        {
            if ((fallback = lookupFont(name, 1)) != null)
            {
                fallback.style = 2;
                return fallback;
            }
            if ((fallback = lookupFont(name, 2)) != null)
            {
                fallback.style = 1;
                return fallback;
            }
        }
        if ((fallback = lookupFont(name, 0)) != null)
            fallback.style = boldItalic;
        return fallback;
    }

    private static void readFontFileQuietly(String fileName)
    {
        try
        {
            readFontFile(fileName);
        }
        catch (Exception e)
        {
        }
    }

    private static void readFontFile(String fileName)
        throws IOException
    {
        if (fileName == null || !fileName.regionMatches(true, fileName.length() - 4, ".ttf", 0, 4) && !fileName.regionMatches(true, fileName.length() - 4, ".ttc", 0, 4) && !fileName.regionMatches(true, fileName.length() - 4, ".otf", 0, 4))
            return;
        FontFileReader f = new FontFileReader(fileName);
        try
        {
            int startPos[] = new int[1];
            if (FontFileReader.readInt(f) == fourCcTag("ttcf"))
            {
                // font collection: skip the version, then read the offset of each font
                FontFileReader.readInt(f);
                int count = FontFileReader.readInt(f);
                if (!ChartUtils.inRange(1, count, 1000))
                    return;
                startPos = new int[count];
                for (int i = 0; i < startPos.length; i++)
                    startPos[i] = FontFileReader.readInt(f);

            }
            for (int i = 0; i < startPos.length; i++)
            {
                FontFamily found = readFontFamily(f, startPos[i]);
                if (found != null && !ChartUtils.isEmpty(FontFamily.getName(found)))
                    registerFont(fileName, i, FontFamily.getName(found), FontFamily.getStyle(found));
            }
        }
        finally
        {
            f.file.close();
        }

    }

    private static int fourCcTag(String tag)
    {
        return (tag.charAt(0) << 24) | (tag.charAt(1) << 16) | (tag.charAt(2) << 8) |
            tag.charAt(3);
    }

    private static FontFamily readFontFamily(FontFileReader f, int startPos)
        throws IOException
    {
        int tableTag = 0;
        FontFamily font = null;
        FontFileReader.seek(f, startPos);
        int version = FontFileReader.readInt(f);
        if (version != fourCcTag("true") && version != fourCcTag("\0\u0001\0\0"))
            return null;
        int nrTables = FontFileReader.readUnsignedShort(f);
        if (!ChartUtils.inRange(0, nrTables, 1000))
            return null;
        int nameTag = fourCcTag("name");
        int headTag = fourCcTag("head");
        int macStylePos = 0;
        int namePos = 0;
        for (int z = 0; z < nrTables; z++)
        {
            FontFileReader.seek(f, startPos + 12 + z * 16);
            if ((tableTag = FontFileReader.readInt(f)) == nameTag)
            {
                FontFileReader.readInt(f);
                namePos = FontFileReader.readInt(f);
            } else
            if (tableTag == headTag)
            {
                FontFileReader.readInt(f);
                macStylePos = FontFileReader.readInt(f);
            }
            if (namePos > 0 && macStylePos > 0)
                break;
        }

        font = new FontFamily();
        // only the bold and italic bits of macStyle name a style
        FontFamily.setStyle(font, macStylePos <= 0 ? 0 : readMacStyle(f, macStylePos) & 3);
        FontFamily.setName(font, namePos <= 0 ? null : readFontName(f, namePos));
        return font;
    }

    private static String readFontName(FontFileReader f, int nameTableStart)
        throws IOException
    {
        String name = null;
        FontFileReader.seek(f, nameTableStart + 2);
        int nrNameRecords = FontFileReader.readUnsignedShort(f);
        int stringStorageOffset = FontFileReader.readUnsignedShort(f);
        for (int j = 0; j < nrNameRecords; j++)
        {
            int platformId = FontFileReader.readUnsignedShort(f);
            int encodingId = FontFileReader.readUnsignedShort(f);
            int languageId = FontFileReader.readUnsignedShort(f);
            int nameId = FontFileReader.readUnsignedShort(f);
            int nameLength = FontFileReader.readUnsignedShort(f);
            int nameOffset = FontFileReader.readUnsignedShort(f);
            // family name in US English (Windows) or English (Macintosh)
            if (nameId != 1 || !(platformId == 3 && languageId == 1033 || platformId == 1 && languageId == 0))
                continue;
            int nextRecordPos = FontFileReader.getPosition(f);
            FontFileReader.seek(f, nameTableStart + stringStorageOffset + nameOffset);
            if (platformId == 0 || platformId == 2 && encodingId == 1 || platformId == 3)
                name = FontFileReader.readUtf16String(f, nameLength);
            else
                name = FontFileReader.readLatin1String(f, nameLength);
            if (platformId == 3 && languageId == 1033)
                break;
            FontFileReader.seek(f, nextRecordPos);
        }

        return name;
    }

    private static int readMacStyle(FontFileReader f, int startPos)
        throws IOException
    {
        FontFileReader.seek(f, startPos + 44);
        return FontFileReader.readUnsignedShort(f);
    }

    private static void scanDirectory(File dir, int recursionLevel)
        throws IOException
    {
        try
        {
            if (!dir.isDirectory())
                return;
            File flist[] = dir.listFiles();
            if (flist == null)
                return;
            for (int i = 0; i < flist.length; i++)
                if (flist[i].isFile())
                    readFontFileQuietly(flist[i].getAbsolutePath());
                else
                if (recursionLevel < 1 && flist[i].isDirectory())
                    scanDirectory(flist[i], recursionLevel + 1);
        }
        catch (SecurityException e)
        {
        }
    }

    private static void scanSystemFontPaths()
        throws IOException
    {
        ArrayList paths = new ArrayList();
        if (isWindows)
            try
            {
                String sysRoot = System.getenv("SystemRoot");
                if (sysRoot != null)
                    sysRoot = sysRoot.trim();
                if (!ChartUtils.isEmpty(sysRoot))
                    paths.add(new File(sysRoot, "fonts"));
            }
            catch (Exception exception) { }
            catch (Error err) { }
        else
        if (isMacOs)
        {
            paths.add(new File("/Library/Fonts"));
            paths.add(new File("/System/Library/Fonts"));
        }
        String fontPath = System.getProperty("cd.fontpath");
        if (!ChartUtils.isEmpty(fontPath))
            for (StringTokenizer t = new StringTokenizer(fontPath, File.pathSeparator); t.hasMoreTokens();)
            {
                String path = t.nextToken();
                if (path != null)
                    path = path.trim();
                if (!ChartUtils.isEmpty(path))
                    try
                    {
                        File dir = new File(path);
                        boolean found = false;
                        String checkPath = dir.getCanonicalPath();
                        for (int i = 0; i < paths.size() && !found; i++)
                        {
                            File knownDir = (File)paths.get(i);
                            if (knownDir != null)
                                found = knownDir.getCanonicalPath().equals(checkPath);
                        }

                        if (!found)
                            paths.add(dir);
                    }
                    catch (Exception exception) { }
            }

        for (int i = 0; i < paths.size(); i++)
            scanDirectory((File)paths.get(i), 0);

    }

}
