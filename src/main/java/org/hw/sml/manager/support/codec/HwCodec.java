/*
 * Codec that writes bytes as a hex string through IOUtils and parses hex text back into bytes.
 */
package org.hw.sml.manager.support.codec;

import org.hw.sml.tools.IOUtils;

public class HwCodec implements Codec {
    @Override
    public String encode(byte[] bs) {
        return IOUtils.parseByte2HexStr(bs);
    }

    @Override
    public byte[] decode(String bs) {
        return IOUtils.parseHexStr2Byte(bs);
    }
}
