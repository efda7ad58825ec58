/*
 * Receives raw scanner responses from a DataManSystem, turns each into a SimpleResultEntry and
 * groups related ones into complex results for one listener. Every arrival callback goes through
 * responseArrived, which drops types that are not collected and hands the rest to the executor.
 * parseAndStoreResponse then parses the data, caches it under results_lock and rebuilds the groups
 * from the whole cache, delivering and removing each complete group. A timer task purges entries
 * that are older than the timeout or beyond the cache length, reporting never-delivered results as
 * dropped. Listener events are raised only outside the lock, and release detaches the callbacks
 * and stops the timer thread.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Collects SimpleResults and assembles them to ComplexResults
 */
public class ResultCollector
    implements DataManSystem.OnCodeQualityDataArrivedListener, DataManSystem.OnImageDataArrivedListener,
               DataManSystem.OnImageGraphicsArrivedListener, DataManSystem.OnXmlResultArrivedListener,
               DataManSystem.OnReadStringArrivedListener, DataManSystem.OnXmlStatisticsArrivedListener,
               DataManSystem.OnTrainingResultArrivedListener
{

    // required parameters:
    private EnumSet<ResultType> collectedResultTypes;

    // optional parameters:
    private int resultCacheLength = 1024; // number of simple results to cache
    /**
     * Also the delay before the first purge once the task is scheduled.
     */
    private long resultTimeOut = 10000; // within this time out all results related to a complex result must arrive or the complex results will be thrown away
    private long purgeOldResultsFrequency = 1000; // purge old entries at this frequency

    private static class ResultTimeOutTimerTask extends TimerTask {
        /**
         * Only a weak reference, so a scheduled task does not by itself keep the collector
         * reachable; once the collector is collected the task does nothing.
         */
        private final WeakReference<ResultCollector> self;
        public ResultTimeOutTimerTask(ResultCollector self){
            this.self = new WeakReference<>(self);
        }

        @Override
        public void run() {
            ResultCollector t = self.get();
            if (t != null) {
                t.removeAllExpiredCacheItems();
                // With the cache empty the task cancels itself, and the next arrival reschedules
                // it because the field is then null.
                if (t.collectedSimpleResults.isEmpty()) {
                    t.cancelTimeOutTimer();
                }
            }
        }
    }

    /**
     * Weak reference: a listener reachable only through this collector can be garbage-collected,
     * after which events are silently skipped.
     */
    private WeakReference<ResultCollectorListener> resultCollectorListener;

    //***Results Lock Region***
    private Object results_lock = new Object();
    /**
     * Cached entries, oldest first; this order decides which entries the length limit removes
     * first and the order of the first grouping pass.
     */
    private LinkedList<SimpleResultEntry> collectedSimpleResults = new LinkedList<>();
    /**
     * Index of the result ids in collectedSimpleResults, kept in step by the _NonLocked helpers so
     * a lookup can return early without scanning the list; values are only ever true.
     */
    private HashMap<SimpleResultId, Boolean> collectedSimpleResultIds = new HashMap<>();
    private ResultTimeOutTimerTask resultTimeOutTask;
    private Timer timer;
    private Executor executor;
    //***End of Results Lock Region***
    private DataManSystem dmSystem;

    public ResultCollector(DataManSystem dmSystem, EnumSet<ResultType> requiredResultTypes, Executor executor) {
        // Any set containing NONE is refused, even alongside other types; an empty set passes, and
        // then every arrival is dropped as not collected.
        if (requiredResultTypes.contains(ResultType.NONE)) {
            throw new IllegalArgumentException("No result type was set for the ResultCollector.");
        }



        // XML_CONTENT is swapped for READ_STRING before storing, so arrivals from the read-string
        // callback match the required set in responseArrived and isComplete.
        this.collectedResultTypes = replaceIncorrectResultTypes(requiredResultTypes);
        this.executor = executor;
        this.dmSystem = dmSystem;
        timer = new Timer();
        // These calls replace whatever listeners were set on the system for the seven callbacks.
        dmSystem.setOnCodeQualityDataArrivedListener(this);
        dmSystem.setOnReadStringArrivedListener(this);

        dmSystem.setOnImageDataArrivedListener(this);
        dmSystem.setOnImageGraphicsArrivedListener(this);
        dmSystem.setOnXmlResultArrivedListener(this);
        dmSystem.setOnXmlStatisticsArrivedListener(this);
        dmSystem.setOnTrainingResultArrivedListener(this);


    }

    // region Simple APIs
    public void setResultCollectorListener(ResultCollectorListener listener){
        resultCollectorListener = new WeakReference<>(listener);
    }

    // Release all resources: the listeners set in the constructor, the timer thread and the cache
    public void release() {
        // The callbacks are cleared first so the system stops feeding new arrivals before the
        // timer and cache are torn down; cached entries that were never delivered are reported as
        // dropped below.
        dmSystem.setOnCodeQualityDataArrivedListener(null);
        dmSystem.setOnReadStringArrivedListener(null);
        dmSystem.setOnImageDataArrivedListener(null);
        dmSystem.setOnImageGraphicsArrivedListener(null);
        dmSystem.setOnXmlResultArrivedListener(null);
        dmSystem.setOnXmlStatisticsArrivedListener(null);
        dmSystem.setOnTrainingResultArrivedListener(null);
        cancelTimeOutTimer();
        // Timer.cancel ends the timer's background thread.
        timer.cancel();
        removeAllCacheItems();        
    }

    //*****************************************************

    private EnumSet<ResultType> replaceIncorrectResultTypes(EnumSet<ResultType> resultTypes) {
        EnumSet<ResultType> result = EnumSet.noneOf(ResultType.class);
        for (ResultType resultType : resultTypes) {
            switch(resultType) {
                case XML_CONTENT: // XML_CONTENT is not collected itself
                    result.add(ResultType.READ_STRING); // READ_STRING is collected in its place
                    break;
                default:
                    result.add(resultType);
            }
        }
        return result;
    }

    private void updateResultTimeOutTimer(){
        // A cancelled TimerTask cannot be scheduled again, so a fresh task replaces the old one
        // each time.
        if (resultTimeOutTask != null)
            resultTimeOutTask.cancel();
        resultTimeOutTask = new ResultTimeOutTimerTask(this);
        // The first purge runs resultTimeOut ms after scheduling, then every
        // purgeOldResultsFrequency ms; with the defaults that is after 10000 ms and then every
        // 1000 ms.
        timer.scheduleAtFixedRate(resultTimeOutTask, resultTimeOut, purgeOldResultsFrequency);
    }

    private void cancelTimeOutTimer() {
        if (resultTimeOutTask != null){
            resultTimeOutTask.cancel();
            resultTimeOutTask = null;
        }
    }

    /**
     * Reschedules at once so the new delay applies. This starts the purge task even with an empty
     * cache, and the task cancels itself on its first run if nothing is cached.
     */
    public void setResultTimeOut(long timeOutMs){
        resultTimeOut = timeOutMs;
        updateResultTimeOutTimer();
    }

    /**
     * The cache is trimmed right away, oldest entries first, and entries already older than the
     * timeout are removed as well.
     */
    public void setResultCacheLength(int length){
        resultCacheLength = length;
        removeAllExpiredCacheItems();
    }

    public void clearCachedResults() {
        removeAllCacheItems();
    }

    /**
     * Same as clearCachedResults: the whole cache is emptied and each never-delivered entry is
     * reported as dropped.
     */
    public void emptyResultQueue(){
        removeAllCacheItems();
    }

    // internal helpers
    public void parseAndStoreResponse(ResultType type, int id, Object data) {
        SimpleResultEntry parsed = parseResponse(type, id, data);
        if (parsed == null)
            return;

        // With only one collected type no grouping is needed, so each parsed result goes straight
        // to the listener as a one-element complex result and is never cached. Example: a required
        // set of just XML_CONTENT becomes just READ_STRING, of size 1.
        if (collectedResultTypes.size() == 1) {
            ComplexResult completedComplexResult = new ComplexResult();
            completedComplexResult.getSimpleResults().add(parsed.getResult());
            raiseCompleted(completedComplexResult);
        } else {
            List<SimpleResult> droppedSimpleResults = new ArrayList<>();
            List<ComplexResultEntry> completedComplexResults = new ArrayList<>();
            synchronized (results_lock) {

                // A second result with the same type and id replaces the cached one; the old one
                // counts as dropped only if it never went out in a completed event.
                SimpleResultEntry existingResultEntry = searchCollectedSimpleResult_NonLocked(parsed.getResult().getResultId());
                if (existingResultEntry != null) {
                    if (existingResultEntry.getNumRaisedCompletedEvents() < 1) {
                        droppedSimpleResults.add(existingResultEntry.getResult());
                    }
                    removeCollectedSimpleResult_NonLocked(existingResultEntry);
                }
                // collect the result
                parsed.setNumRaisedCompletedEvents(0); // reset
                addCollectedSimpleResult_NonLocked(parsed);

                // Now update the completed results
                completedComplexResults = buildCompletedComplexResultsList();
                for (ComplexResultEntry complexResult : completedComplexResults) {
                    // Results delivered in a complete group leave the cache so they cannot be
                    // grouped or reported again.
                    removeCollectedSimpleResults_NonLocked(complexResult.getSimpleResults());
                }
            }
            // The events are raised after the lock has been released.
            for (SimpleResult simpleResult : droppedSimpleResults) {
                raiseDropped(simpleResult);
            }
            for (ComplexResultEntry complete : completedComplexResults) {
                raiseCompleted(complete);
            }
        }
    }

    /**
     * Returns null for types not handled below, and parseAndStoreResponse skips those.
     */
    private SimpleResultEntry parseResponse(ResultType type, int id, Object data) {
        SimpleResultEntry result = null;
        Date arrivalTime = new Date();
        int length = 0;
        if (data instanceof String) {
            length = ((String) data).length();
        }

        switch(type){
            case TRAINING_RESULTS:
                result = new SimpleResultEntry(ResultType.TRAINING_RESULTS, id, data, arrivalTime);
                // Results of these types count as containing their own id; the training,
                // statistics and code-quality callbacks always pass id 0.
                result.addContainedResultId(id);
                break;
            case CODE_QUALITY_DATA:
                result = new SimpleResultEntry(ResultType.CODE_QUALITY_DATA, id, data, arrivalTime);
                result.addContainedResultId(id);
                break;
            case XML_STATISTICS:
                result = new SimpleResultEntry(ResultType.XML_STATISTICS, id, data, arrivalTime);
                result.addContainedResultId(id);
                break;
            case READ_STRING:
                result = new SimpleResultEntry(ResultType.READ_STRING, id, data, arrivalTime);
                result.addContainedResultId(id);
                break;
            case READ_XML:
                result = new SimpleResultEntry(ResultType.READ_XML, id, data, arrivalTime);
                // The XML text supplies both the result ids this read covers and the image ids it
                // refers to; it is read through getDataAsString.
                DmccResponseParserUtils.XmlIds xmlIds = DmccResponseParserUtils.extractIdsFromReadXml(result.getResult().getDataAsString());
                result.addContainedResultIds(xmlIds.containedResultIds);
                result.addReferredImageIds(xmlIds.referredImageIds);
                // Example: an XML result that refers to image 5, with IMAGE and IMAGE_GRAPHICS
                // collected, expects (IMAGE,5) and (IMAGE_GRAPHICS,5) before its group can be
                // complete.
                AddExpectedMultipleResults(result, xmlIds.referredImageIds);

                break;
            case IMAGE:
                result = new SimpleResultEntry(ResultType.IMAGE, id, data, arrivalTime);
                result.addContainedImageId(id);
                break;
            case IMAGE_GRAPHICS:
                result = new SimpleResultEntry(ResultType.IMAGE_GRAPHICS, id, data, arrivalTime);
                DmccResponseParserUtils.SvgIds svgIds = DmccResponseParserUtils.extractIdsFromSvg(result.getResult().getDataAsString());
                // An extracted image id of zero or less adds no image reference.
                if (svgIds.referredImageId > 0) result.addReferredImageId(svgIds.referredImageId);
                result.addReferredResultIds(svgIds.referredResultIds);
                break;
            default:
                // do nothing
        }

        return result;
    }

    private void AddExpectedMultipleResults(SimpleResultEntry simpleResult, HashSet<Integer> referredImageIds) {
        for (int id:
            referredImageIds) {
            if (ComplexResultEntry.isImageCollected(collectedResultTypes)) {
                simpleResult.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE, id));
            }
            if (ComplexResultEntry.isImageGraphicsCollected(collectedResultTypes)) {
                simpleResult.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE_GRAPHICS, id));
            }
        }
    }

    /**
     * Groups the cache in two passes and returns only the complete groups; incomplete ones stay
     * cached for later arrivals.
     */
    private List<ComplexResultEntry> buildCompletedComplexResultsList() {
        LinkedList<ComplexResultEntry> completeResults = new LinkedList<>();
        for (SimpleResultEntry simpleResultEntry : collectedSimpleResults) {
            ComplexResultEntry complexResult = new ComplexResultEntry();
            complexResult.addSimpleResult(simpleResultEntry);

            // join the simpleResults for this complexResult into the already existing set
            boolean results_overlap = false;

            // First pass: each entry starts its own group and is merged into the previous group
            // when they overlap. Only the last group is checked, so an entry linked to an earlier
            // group stays separate until the second pass.
            if (!completeResults.isEmpty())
                results_overlap = complexResult.joinInto(completeResults.getLast());

            if (!results_overlap)
                completeResults.addLast(complexResult);
        }
        // Repeatedly iterate over completeResults and combine complex results, if they overlap.
        while (completeResults.size() >= 2) {
            boolean results_overlap = false;
            int i = 0;
            while (!results_overlap && i < completeResults.size()) {
                ComplexResultEntry complexa = completeResults.get(i);

                // compare complexa to all further resultGroups trying to join them
                i += 1;
                int j = i;
                while (!results_overlap && j < completeResults.size()) {
                    ComplexResultEntry complexb = completeResults.get(j);
                    results_overlap = complexa.joinInto(complexb);
                    if (results_overlap)
                        completeResults.remove(complexa);
                    j += 1;
                }
            }
            if (!results_overlap)
                break;
        }

        List<ComplexResultEntry> actualCompleteResults = new ArrayList<>();
        for (ComplexResultEntry partialComplexResult : completeResults)
            if (partialComplexResult.isComplete(collectedResultTypes))
                actualCompleteResults.add(partialComplexResult);

        return actualCompleteResults;
    }

    private void responseArrived(final ResultType incoming_data_type, final int id, final Object data){
        // Types outside the collected set are reported as dropped at once, timestamped now, and
        // are never parsed or cached.
        if (!collectedResultTypes.contains(incoming_data_type)) {
            raiseDropped(new SimpleResult(new SimpleResultId(incoming_data_type, id), data, new Date()));
            return;
        }
        // Starts the purge task on the first arrival after creation or after the cache emptied.
        if (resultTimeOutTask == null)
            updateResultTimeOutTimer();
        try {
            // Parsing and grouping run on the executor so the callback thread returns quickly; a
            // rejected task is discarded without a drop event.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    parseAndStoreResponse(incoming_data_type, id, data);
                }
            });
        } catch (RejectedExecutionException e) {
            // Ignore, typically means the executor has been shut down
        }
    }

    //*****************************************************
    @Override
    public void onTrainingResultArrived(DataManSystem dataManSystem, String response) {
        responseArrived(ResultType.TRAINING_RESULTS, 0, response);
    }

    @Override
    public void onXmlStatisticsArrived(DataManSystem dataManSystem, String response) {
        responseArrived(ResultType.XML_STATISTICS, 0, response);
    }

    @Override
    public void onXmlResultArrived(DataManSystem dataManSystem, int id, String response) {
        responseArrived(ResultType.READ_XML, id, response);
    }

    @Override
    public void onReadStringArrived(DataManSystem dataManSystem, int id, String response) {
        responseArrived(ResultType.READ_STRING, id, response);
    }

    @Override
    public void onImageGraphicsArrived(DataManSystem dataManSystem, int id, String response) {
        responseArrived(ResultType.IMAGE_GRAPHICS, id, response);
    }

    @Override
    public void onImageDataArrived(DataManSystem dataManSystem, int id, byte[] response) {
        responseArrived(ResultType.IMAGE, id, response);
    }

    @Override
    public void onCodeQualityDataArrived(DataManSystem dataManSystem, String response) {
        responseArrived(ResultType.CODE_QUALITY_DATA, 0, response);
    }
    //*****************************************************
    private void removeAllCacheItems() {
        // A cutoff of Long.MAX_VALUE and a length of 0 make every entry count as both too old and
        // over length; removeAll already forces removal anyway.
        removeAllExpiredCacheItems(true, Long.MAX_VALUE, 0);
    }

    private void removeAllExpiredCacheItems() {
        // The cutoff is now minus the timeout: at time 50000 ms with a 10000 ms timeout, entries
        // that arrived before 40000 ms are removed.
        removeAllExpiredCacheItems(false, new Date().getTime() - resultTimeOut, resultCacheLength);
    }

    /**
     *
     * @param removeAll all results are removed, regardless of resultTimeOut or resultCacheLength parameters
     * @param fromTime everything older than this time is removed. Results with arrived dates exactly on this timestamp are kept
     * @param maxLength keep no more than this number of simple results
     */
    private void removeAllExpiredCacheItems(boolean removeAll, long fromTime, int maxLength) {
        ArrayList<SimpleResult> droppedSimpleResults = new ArrayList<>();
        synchronized (results_lock) {
            // Iterates over an array copy so that removing entries from the list does not disturb
            // the loop.
            for (SimpleResultEntry entry : collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()])) {
                boolean entryTooOld = entry.getResult().getArrivedAtUtc().getTime() < fromTime;
                // The size is read again on each pass and shrinks as entries go, so only the
                // oldest surplus is removed: with a length of 1024 and 1026 entries, the first two
                // go.
                boolean lengthExceeded = collectedSimpleResults.size() > maxLength;
                if (removeAll || entryTooOld || lengthExceeded){
                    // Results already delivered in a completed event are removed silently; the
                    // others are reported as dropped after the lock is released.
                    if (entry.getNumRaisedCompletedEvents() < 1) {
                        droppedSimpleResults.add(entry.getResult());
                    }
                    removeCollectedSimpleResult_NonLocked(entry);
                }
            }
        }
        for (SimpleResult droppedSimpleResult : droppedSimpleResults) {
            raiseDropped(droppedSimpleResult);
        }
    }

    private void raiseCompleted(ComplexResultEntry completed){
        if (resultCollectorListener != null) {
            ResultCollectorListener l = resultCollectorListener.get();

            if (l != null) {
                // Completed groups are converted with skipNotArrived false, so results with null
                // data are delivered too.
                l.onComplexResultArrived(ComplexResultEntry.convertToComplexResult(completed, false));
            }
        }
    }

    private void raiseCompleted(ComplexResult completed){
        if (resultCollectorListener != null) {
            ResultCollectorListener l = resultCollectorListener.get();

            if (l != null) {
                l.onComplexResultArrived(completed);
            }
        }
    }

    private void raiseDropped(SimpleResult simpleResult){
        if (resultCollectorListener != null) {
            ResultCollectorListener l = resultCollectorListener.get();

            if (l != null) {
                l.onSimpleResultDropped(simpleResult);
            }
        }
    }

    /**
     * alters collectedSimpleResults and collectedSimpleResultIds. NOT thread safe!
     * Make sure you lock results_lock before calling!
     */
    private void addCollectedSimpleResult_NonLocked(SimpleResultEntry entry) {
        // Appending at the end keeps the list in arrival order, oldest first.
        collectedSimpleResults.addLast(entry);
        collectedSimpleResultIds.put(entry.getResult().getResultId(), true);
    }

    /**
     * alters collectedSimpleResults and collectedSimpleResultIds. NOT thread safe!
     * Make sure you lock results_lock before calling!
     */
    private void removeCollectedSimpleResults_NonLocked(HashMap<SimpleResultId, SimpleResultEntry> results) {
        // Iterates over an array copy because entries are removed from the same list.
        for (SimpleResultEntry entry : collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()])) {
            if (results.containsKey(entry.getResult().getResultId())) {
                removeCollectedSimpleResult_NonLocked(entry);
            }
        }
    }

    /**
     * alters collectedSimpleResults and collectedSimpleResultIds. NOT thread safe!
     * Make sure you lock results_lock before calling!
     */
    private void removeCollectedSimpleResult_NonLocked(SimpleResultEntry simpleResultEntry) {
        if (simpleResultEntry == null)
            return;
        SimpleResultId resultId = simpleResultEntry.getResult().getResultId();
        boolean removed = collectedSimpleResultIds.remove(resultId);
        collectedSimpleResults.remove(simpleResultEntry);
    }

    private SimpleResultEntry searchCollectedSimpleResult_NonLocked(SimpleResultId id) {
        // The id map answers misses without scanning; a hit still needs a linear scan of the list
        // to find the entry.
        if (!collectedSimpleResultIds.containsKey(id)) {
            return null;
        }

        for (SimpleResultEntry entry : collectedSimpleResults) {
            if (entry.getResult().getResultId().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    public int getResultCacheLength() { return resultCacheLength; }
    public long getResultTimeOut() { return resultTimeOut; }

    public interface ResultCollectorListener {
        void onComplexResultArrived(ComplexResult result);

        /**
         * Called when a simple result which was not returned with a complex result is dropped.
         * @param result the dropped result
         */
        void onSimpleResultDropped(SimpleResult result);
    }

}
