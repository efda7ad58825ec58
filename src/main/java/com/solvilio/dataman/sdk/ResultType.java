/*
 * DataManSystem finds a result's type with valueOf on the first word of the payload, so names must
 * match exactly.
 */
package com.solvilio.dataman.sdk;

/**
 * Kinds of results a reader sends; a result frame's payload starts with one of these names.
 */
public enum ResultType
{
    NONE,
    READ_STRING,
    READ_XML,
    XML_CONTENT,
    XML_STATISTICS,
    IMAGE,
    IMAGE_GRAPHICS,
    TRAINING_RESULTS,
    CODE_QUALITY_DATA
}
