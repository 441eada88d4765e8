/*
 * Codec that turns bytes into Base64 text and back through the Https.Base64 helpers.
 */
package org.hw.sml.manager.support.codec;

import org.hw.sml.tools.Https;

public class Base64Codec implements Codec {
    @Override
    public String encode(byte[] bs) {
        return Https.Base64.encode(bs);
    }

    @Override
    public byte[] decode(String bs) {
        return Https.Base64.decode(bs);
    }
}
