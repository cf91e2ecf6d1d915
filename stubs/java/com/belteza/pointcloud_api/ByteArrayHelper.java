// Replacement for the sibling API bundle's ByteArrayHelper (com.belteza.pointcloud_api): numbers from bytes.
package com.belteza.pointcloud_api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrayHelper {

    public int toInt(byte[] bytes, int offset, boolean littleEndian) {
        return wrap(bytes, littleEndian).getInt(offset);
    }

    public short toShort(byte[] bytes, int offset, boolean littleEndian) {
        return wrap(bytes, littleEndian).getShort(offset);
    }

    private static ByteBuffer wrap(byte[] bytes, boolean littleEndian) {
        return ByteBuffer.wrap(bytes).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }
}
