/*
 * Cache record for one simple result. It wraps the result under its type and id, and gathers four
 * id sets plus the expected results that the collector fills as related results arrive. The sets
 * are package-visible fields that code in this package reads directly, while the adders serve
 * callers elsewhere. Adding a duplicate id has no effect. numRaisedCompletedEvents starts at 0 and
 * changes only through its setter.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * A simple result in the collector's cache, with the result and image ids it contains and refers
 * to, the simple results its group must also receive, and how many completed events it was part of.
 */
public class SimpleResultEntry {
    private final SimpleResult result;
    HashSet<Integer> containedResultIds = new HashSet<>();
    HashSet<Integer> referredResultIds = new HashSet<>();
    HashSet<Integer> containedImageIds = new HashSet<>();
    HashSet<Integer> referredImageIds = new HashSet<>();
    /**
     * Keyed by both type and id, so the same id under two types counts as two expected results.
     */
    HashSet<SimpleResultId> expectedSimpleResults = new HashSet<>();
    private int numRaisedCompletedEvents;

    public SimpleResultEntry(ResultType type, int id, Object data, Date arrivedAtUtc) {
        // The id is built from the given type and id, so two entries with the same pair hold equal
        // ids.
        result = new SimpleResult(new SimpleResultId(type, id), data, arrivedAtUtc);
    }

    public SimpleResult getResult() { return result; }

    public int getNumRaisedCompletedEvents() { return numRaisedCompletedEvents; }
    public void setNumRaisedCompletedEvents(int numRaisedCompletedEvents) { this.numRaisedCompletedEvents = numRaisedCompletedEvents; }

    public void addContainedResultId(int id) { containedResultIds.add(id); }
    public void addContainedResultIds(Collection<Integer> ids) { containedResultIds.addAll(ids); }
    public void addReferredResultIds(Collection<Integer> ids) { referredResultIds.addAll(ids); }
    public void addContainedImageId(int id) { containedImageIds.add(id); }
    public void addReferredImageId(int id) { referredImageIds.add(id); }
    public void addReferredImageIds(Collection<Integer> ids) { referredImageIds.addAll(ids); }
    public void addExpectedSimpleResult(SimpleResultId id) { expectedSimpleResults.add(id); }
}
