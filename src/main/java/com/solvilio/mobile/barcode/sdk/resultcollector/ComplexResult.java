/*
 * A mutable group: the getter returns the list itself, not a copy, so callers add to it and read
 * it directly.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple results that belong together, as the collector hands them to its listener.
 */
public class ComplexResult {
    private final List<SimpleResult> simpleResults = new ArrayList<>();

    public List<SimpleResult> getSimpleResults() { return simpleResults; }
}
