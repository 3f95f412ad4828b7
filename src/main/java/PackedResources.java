import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * A .pak archive: an uncompressed tar (512-byte headers, the name at 0, the octal size at 124),
 * which the build makes from the folder src/main/pak/NAME. Entry names are asked for with a
 * leading '/'; a missing archive has no entries.
 */
public class PackedResources {
    public byte[] data = new byte[0];
    public Vector names = new Vector();
    public Vector offsets = new Vector();
    public Vector sizes = new Vector();

    public PackedResources(String path) {
        try {
            InputStream in = PackedResources.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (Exception e) {
            System.out.println("no archive " + path);
        }
        int pos = 0;
        while (pos + 512 <= data.length && data[pos] != 0) {
            int end = pos;
            while (end < pos + 100 && data[end] != 0) {
                end++;
            }
            int size = 0;
            for (int i = pos + 124; i < pos + 136 && data[i] >= '0' && data[i] <= '7'; i++) {
                size = size * 8 + data[i] - '0';
            }
            names.addElement(new String(data, pos, end - pos));
            offsets.addElement(new Integer(pos + 512));
            sizes.addElement(new Integer(size));
            pos += 512 + (size + 511) / 512 * 512;
        }
    }

    public int findIndex(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        return names.indexOf(name);
    }

    public byte[] getEntryBytes(String name) {
        int i = findIndex(name);
        if (i < 0) {
            return null;
        }
        byte[] entry = new byte[((Integer) sizes.elementAt(i)).intValue()];
        System.arraycopy(data, ((Integer) offsets.elementAt(i)).intValue(), entry, 0, entry.length);
        return entry;
    }

    public byte[] getEntry(String name) {
        return getEntryBytes(name);
    }

    // The text of an entry; its first character is a throwaway one (e.g. a BOM).
    public String getStringByName(String name) {
        byte[] entry = getEntryBytes(name);
        return GameCanvas.decodeChars(entry, 0, entry.length);
    }
}
