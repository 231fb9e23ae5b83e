package com.microchip.printshop.ipp;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an IPP response header and collects its attributes.
 *
 * Additional values of a multi-valued attribute (a supported-media list, for
 * instance) are packed behind a zero-length name instead of being repeated;
 * they are folded into the preceding attribute.
 */
public final class IppReader {

    public static final class MalformedResponse extends Exception {
        public MalformedResponse(String message) { super(message); }
    }

    private IppReader() { }

    public static IppResponse parse(byte[] data) throws MalformedResponse {
        if (data == null || data.length < 8) throw new MalformedResponse("short response");
        int versionMajor = data[0] & 0xFF;
        int versionMinor = data[1] & 0xFF;
        int status = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int requestId = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16)
                | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);

        IppResponse response = new IppResponse(versionMajor, versionMinor, status, requestId);

        int pos = 8;
        int currentGroup = 0;
        IppAttribute last = null;
        int collectionDepth = 0;

        while (pos < data.length) {
            int tag = data[pos++] & 0xFF;

            if (tag < 0x10) {
                if (tag == 0x03) break;          // end-of-attributes
                if (tag >= 1 && tag <= 5) {
                    currentGroup = tag;
                    last = null;
                    continue;
                }
            }

            if (pos + 2 > data.length) throw new MalformedResponse("truncated name length");
            int nameLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF); pos += 2;
            if (pos + nameLen + 2 > data.length) throw new MalformedResponse("truncated name");
            String name = nameLen > 0 ? new String(data, pos, nameLen, IppAttribute.UTF8) : "";
            pos += nameLen;

            int valueLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF); pos += 2;
            if (pos + valueLen > data.length) throw new MalformedResponse("truncated value");
            byte[] value = new byte[valueLen];
            System.arraycopy(data, pos, value, 0, valueLen);
            pos += valueLen;

            if (tag == 0x34) {
                // Begin collection: keep the outer header, skip the members.
                if (collectionDepth == 0) {
                    IppAttribute collection = new IppAttribute(currentGroup, tag, name);
                    collection.values.add(value);
                    response.attributes.add(collection);
                }
                collectionDepth++;
                last = null;
                continue;
            }

            if (tag == 0x37) {
                // End collection.
                if (collectionDepth > 0) collectionDepth--;
                last = null;
                continue;
            }

            // A member value inside a collection, or a member attribute name.
            if (collectionDepth > 0 || tag == 0x4A) continue;

            if (last != null && (name.isEmpty() || (last.name.equals(name) && last.tag == tag))) {
                last.values.add(value);          // additional value of the previous attribute
            } else {
                last = new IppAttribute(currentGroup, tag, name);
                last.values.add(value);
                response.attributes.add(last);
            }
        }
        return response;
    }

    /** All attributes sharing a name. */
    public static List<IppAttribute> byName(IppResponse response, String name) {
        List<IppAttribute> out = new ArrayList<>();
        for (IppAttribute a : response.attributes) if (a.name.equals(name)) out.add(a);
        return out;
    }
}
