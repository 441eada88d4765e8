/*
 * Subclass of FastJsonMapper that adds nothing and inherits all its behaviour.
 */
package org.hw.sml.component;

import org.hw.sml.support.json.fastjson.FastJsonMapper;

public class RcptFastJsonMapper extends FastJsonMapper{

}
