package com.microchip.printshop.ipp;

import java.io.ByteArrayOutputStream;

/**
 * Serialises an IPP request: header, then typed attributes, then the document.
 *
 * Attributes are appended in call order.
 */
public final class IppWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream(512);

    public IppWriter(int operationId, int requestId) {
        out.write(2);                       // version-major
        out.write(0);                       // version-minor
        writeShort(operationId);
        writeInt(requestId);
    }

    private void writeShort(int value) {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private void writeInt(int value) {
        out.write((value >> 24) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /** Start an attribute group. */
    public IppWriter group(int groupTag) {
        out.write(groupTag);
        return this;
    }

    public IppWriter end() {
        out.write(0x03);                    // end-of-attributes
        return this;
    }

    /** Low-level attribute, values given as raw bytes. */
    public IppWriter attr(int tag, String name, byte[] valueBytes) {
        byte[] nameBytes = name.getBytes(IppAttribute.UTF8);
        out.write(tag);
        writeShort(nameBytes.length);
        out.write(nameBytes, 0, nameBytes.length);
        writeShort(valueBytes.length);
        out.write(valueBytes, 0, valueBytes.length);
        return this;
    }

    /** Character-string helper, the common case. */
    public IppWriter attr(int tag, String name, String value) {
        return attr(tag, name, value.getBytes(IppAttribute.UTF8));
    }

    public IppWriter keyword(String name, String value) {
        return attr(0x44, name, value);
    }

    public IppWriter text(String name, String value) {
        return attr(0x41, name, value);
    }

    public IppWriter nameAttr(String name, String value) {
        return attr(0x42, name, value);
    }

    public IppWriter uri(String name, String value) {
        return attr(0x45, name, value);
    }

    public IppWriter charset(String name, String value) {
        return attr(0x47, name, value);
    }

    public IppWriter naturalLanguage(String name, String value) {
        return attr(0x48, name, value);
    }

    public IppWriter mimeType(String name, String value) {
        return attr(0x49, name, value);
    }

    /** 32-bit signed integer. */
    public IppWriter integer(String name, int value) {
        byte[] b = new byte[4];
        b[0] = (byte) ((value >> 24) & 0xFF);
        b[1] = (byte) ((value >> 16) & 0xFF);
        b[2] = (byte) ((value >> 8) & 0xFF);
        b[3] = (byte) (value & 0xFF);
        return attr(0x21, name, b);
    }

    public IppWriter enumeration(String name, int value) {
        byte[] b = new byte[4];
        b[0] = (byte) ((value >> 24) & 0xFF);
        b[1] = (byte) ((value >> 16) & 0xFF);
        b[2] = (byte) ((value >> 8) & 0xFF);
        b[3] = (byte) (value & 0xFF);
        return attr(0x23, name, b);
    }

    /** Convenience for multi-valued keywords such as sides-supported. */
    public IppWriter keywords(String name, String[] values) {
        // Values after the first go under a zero-length name, as additional values.
        for (int i = 0; i < values.length; i++) keyword(i == 0 ? name : "", values[i]);
        return this;
    }

    /** The request with no document appended. */
    public byte[] toByteArray() {
        return out.toByteArray();
    }

    /** The full write: header plus document. */
    public byte[] withDocument(byte[] document) {
        byte[] header = out.toByteArray();
        byte[] all = new byte[header.length + document.length];
        System.arraycopy(header, 0, all, 0, header.length);
        System.arraycopy(document, 0, all, header.length, document.length);
        return all;
    }
}
