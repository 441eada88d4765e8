/*
 * Hands out one shared Codec: on first use it asks the bean container for a registered Codec,
 * falls back to Base64Codec, and caches the result in a static field.
 */
package org.hw.sml.manager.support.codec;

import org.hw.sml.support.ioc.BeanHelper;

public class Codecs {
    private static Codec codec;

    public static Codec getCodec() {
        if (codec == null) {
            codec = BeanHelper.getBean(Codec.class);
        }
        if (codec == null) {
            codec = new Base64Codec();
        }
        return codec;
    }
}
