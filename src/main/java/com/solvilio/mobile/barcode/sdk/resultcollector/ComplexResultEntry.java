/*
 * Accumulates simple results into one candidate complex result and decides when that group can be
 * delivered. Each addSimpleResult call stores the entry under its result id and merges the entry's
 * contained, referred and expected id sets into the group's own sets, so later checks look only at
 * group-level sets. joinInto tests two groups for shared ids and, when they share any, copies this
 * group's entries into the other. isComplete compares the group with the required result types,
 * and convertToComplexResult copies the stored results into a ComplexResult.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ComplexResultEntry {
    /**
     * Ids of results and images the group holds itself, and ids it points to; a referred id counts
     * as satisfied once the same number appears in the matching contained set.
     */
    private HashSet<Integer> containedResultIds = new HashSet<>();
	private HashSet<Integer> referredResultIds = new HashSet<>();
    private HashSet<Integer> containedImageIds = new HashSet<>();
	private HashSet<Integer> referredImageIds = new HashSet<>();
    /**
     * Type and id pairs announced by some member; each must be a key of simpleResults before the
     * group is complete.
     */
    private HashSet<SimpleResultId> expectedSimpleResults = new HashSet<>();

    /**
     * Union of the types of all added entries; isComplete needs it to equal the required set
     * exactly.
     */
    public EnumSet<ResultType> collectedResultTypes = EnumSet.noneOf(ResultType.class);
    public HashMap<SimpleResultId, SimpleResultEntry> simpleResults = new HashMap<>();

    public HashMap<SimpleResultId, SimpleResultEntry> getSimpleResults() { return this.simpleResults; }

    public String getContainedResultIdsAsString() {
        return getIdsAsString(containedResultIds);
    }

    public String getReferredResultIdsAsString() {
        return getIdsAsString(referredResultIds);
    }

    public String getContainedImageIdsAsString() {
        return getIdsAsString(containedImageIds);
    }

    public String getReferredImageIdsAsString() {
        return getIdsAsString(referredImageIds);
    }

    public boolean joinInto (ComplexResultEntry entry){
        // Groups belong together when one holds an id the other refers to, in either direction, or
        // when both hold the same result id; shared contained image ids alone never link two
        // groups. Only the target changes: this group keeps its entries and the caller must
        // discard it.
        if (overlaps(containedResultIds, entry.referredResultIds)
            || overlaps(containedImageIds, entry.referredImageIds)
            || overlaps(entry.containedResultIds, referredResultIds)
            || overlaps(entry.containedImageIds, referredImageIds)
            || overlaps(containedResultIds, entry.containedResultIds) ) {
            for (SimpleResultEntry simpleResult : simpleResults.values()){
                entry.addSimpleResult(simpleResult);
            }
            return true;
        }
        return false;
    }

    public void addSimpleResult (SimpleResultEntry newSimpleResultEntry){
        // A later entry with an equal result id replaces the earlier one in the map, while the id
        // sets only grow, so the ids of a replaced entry stay in the group.
        simpleResults.put(newSimpleResultEntry.getResult().getResultId(), newSimpleResultEntry);
        collectedResultTypes.add(newSimpleResultEntry.getResult().getResultId().getType());
        for (int id : newSimpleResultEntry.containedResultIds)
            this.containedResultIds.add(id);
        for (int id : newSimpleResultEntry.containedImageIds)
            this.containedImageIds.add(id);
        for (int id : newSimpleResultEntry.referredResultIds)
            this.referredResultIds.add(id);
        for (int id : newSimpleResultEntry.referredImageIds)
            this.referredImageIds.add(id);
        for (SimpleResultId id : newSimpleResultEntry.expectedSimpleResults) {
            expectedSimpleResults.add(id);
        }
    }

    public static boolean isImageCollected(EnumSet<ResultType> resultTypes) {
        return resultTypes.contains(ResultType.IMAGE);
    }

    public static boolean isImageGraphicsCollected(EnumSet<ResultType> resultTypes) {
        return resultTypes.contains(ResultType.IMAGE_GRAPHICS);
    }

    public static boolean isResultIdCollected(EnumSet<ResultType> resultTypes) {
        return resultTypes.contains(ResultType.READ_XML);
    }

    /**
     * Example: required types are READ_XML and IMAGE, and a group holds only an XML result that
     * refers to image 3. Its types are just READ_XML, so it fails here. Once image 3 joins, the
     * types match and image id 3 is contained, so the group passes unless an expected result is
     * missing.
     */
    public boolean isComplete(EnumSet<ResultType> resultTypes) {
        if (!this.collectedResultTypes.equals(resultTypes))
            return false;

        // Missing referred ids only matter for a type that is collected, so an XML result that
        // refers to images does not block completion when images are not required.
        if (isImageCollected(this.collectedResultTypes)) {
            for (int id : referredImageIds)
                if (!containedImageIds.contains(id))
                    return false;
        }

        if (isResultIdCollected(this.collectedResultTypes)) {
            for (int id : referredResultIds)
                if (!containedResultIds.contains(id))
                    return false;
        }

        for (SimpleResultId expectedSimpleResult:
            expectedSimpleResults) {
            if (!simpleResults.containsKey(expectedSimpleResult)) {
                return false;
            }
        }

        return true;
    }

    /**
     * With skipNotArrived false every stored result is copied; with true, results whose data was
     * null are left out. The order follows the HashMap's iteration order.
     */
    public static ComplexResult convertToComplexResult(ComplexResultEntry entry, boolean skipNotArrived) {
        ComplexResult result = new ComplexResult();
        HashSet<SimpleResultId> insertedSimpleResult = new HashSet<>(entry.getSimpleResults().size());
        for (SimpleResultId key : entry.getSimpleResults().keySet()) {
            boolean arrived = entry.getSimpleResults().get(key).getResult().isArrived();
            if (!insertedSimpleResult.contains(key) && (arrived || !skipNotArrived)) {
                result.getSimpleResults().add(entry.getSimpleResults().get(key).getResult());
                insertedSimpleResult.add(key);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format(
            "SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s",
            getSimpleResultsAsString(),
            getContainedResultIdsAsString(),
            getContainedImageIdsAsString(),
            getReferredResultIdsAsString(),
            getReferredImageIdsAsString()
            );
    }

    public String getSimpleResultsAsString() {
        StringBuilder result = new StringBuilder();
        for (SimpleResultId simpleResult :
            simpleResults.keySet()) {
            // Produces text such as READ_STRING[7],IMAGE[7] in the map's iteration order; an empty
            // map gives an empty string.
            result.append(String.format("%s%s[%d]", result.length() > 0 ? "," : "", simpleResult.getType(), simpleResult.getResultId()));
        }
        return result.toString();
    }

    static String getIdsAsString(Iterable<Integer> ids) {
        StringBuilder result = new StringBuilder();
        for (Integer id :
            ids) {
            // A comma goes before every id but the first, so ids 1, 2 and 3 give "1,2,3" and an
            // empty set gives "".
            result.append(String.format("%s%s", result.length() > 0 ? "," : "", id));
        }
        return result.toString();
    }

    private static<T> boolean overlaps(Set<T> setA, Set<T> setB) {
        // True as soon as any element of setB is found in setA; an empty setB gives false.
        for (T e : setB)
            if (setA.contains(e))
                return true;
        return false;
    }

}
