/*
 * Build step after `aapt package`: R.java gives the string arrays type id 0x01 (0x7f01xxxx), but
 * Debian's aapt (version 1) refuses any first type but attr. public.xml therefore parks the arrays
 * at type 0x09, and this step swaps that type with the empty slot 0x01 inside resources.arsc, so
 * every compiled resource ends with the id that R.java gives it.
 *
 * Usage: java tools/MoveArrayType.java target/resources.ap_
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MoveArrayType {
    static final int FROM = 0x09, TO = 0x01;

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        List<ZipEntry> entries = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e);
                data.add(in.readAllBytes());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.size(); i++) {
                byte[] d = data.get(i);
                if (entries.get(i).getName().equals("resources.arsc")) moveType(d);
                ZipEntry e = new ZipEntry(entries.get(i).getName());
                e.setMethod(entries.get(i).getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(d);
                    e.setSize(d.length);
                    e.setCompressedSize(d.length);
                    e.setCrc(crc.getValue());
                }
                out.putNextEntry(e);
                out.write(d);
                out.closeEntry();
            }
        }
        Files.write(apk, bytes.toByteArray());
    }

    /** Swaps the ids of the two types' chunks and their names in the package's type string pool. */
    static void moveType(byte[] arsc) {
        ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        int pkg = b.getShort(2) & 0xFFFF;                   // after the table header
        pkg += b.getInt(pkg + 4);                           // skip the global string pool
        int pkgEnd = pkg + b.getInt(pkg + 4);
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xFFFF);
        int a = b.getInt(offsets + 4 * (TO - 1)), c = b.getInt(offsets + 4 * (FROM - 1));
        b.putInt(offsets + 4 * (TO - 1), c);
        b.putInt(offsets + 4 * (FROM - 1), a);
        for (int at = pkg + (b.getShort(pkg + 2) & 0xFFFF); at < pkgEnd; at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xFFFF;
            if (type != 0x0201 && type != 0x0202) continue;
            int id = arsc[at + 8] & 0xFF;               // aapt leaves an empty spec at TO
            if (id == FROM || id == TO) arsc[at + 8] = (byte) (id == FROM ? TO : FROM);
        }
    }
}
