package org.hw.sml.core;

/**
 * The default template.
 */
public class SqlMarkupTemplate extends SqlMarkupAbstractTemplate {
}
