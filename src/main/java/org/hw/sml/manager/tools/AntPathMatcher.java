/*
 * Re-exports the shared AntPathMatcher in this package without adding behavior.
 */
package org.hw.sml.manager.tools;

public class AntPathMatcher extends org.hw.sml.tools.AntPathMatcher{
}
