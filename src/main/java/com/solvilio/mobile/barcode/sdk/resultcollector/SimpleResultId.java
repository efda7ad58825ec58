/*
 * A value type: equals and hashCode use the same two final fields, so an id cannot change while it
 * is a key in a hash set or map. toString gives, for example, READ_XML[7].
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Objects;

/**
 * Identifies a simple result by its type and result id; equal by both, so it serves as a map key.
 */
public class SimpleResultId {
    private final ResultType type;
    private final int resultId;

    public SimpleResultId(ResultType type, int resultId) {
        this.type = type;
        this.resultId = resultId;
    }

    public ResultType getType() { return type; }
    public int getResultId() { return resultId; }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // instanceof rejects null as well as objects of other types.
        if (!(o instanceof SimpleResultId))
            return false;
        SimpleResultId that = (SimpleResultId) o;
        return resultId == that.resultId && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, resultId);
    }

    @Override
    public String toString() {
        return String.format("%s[%d]", type, resultId);
    }
}
