/*
 * Two-way conversion between byte arrays and their text form.
 */
package org.hw.sml.manager.support.codec;

public interface Codec {
    String encode(byte[] bs);

    byte[] decode(String bs);
}
