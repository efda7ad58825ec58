/*
 * Holds one received item: its type-and-id key, the payload, when it arrived and whether any data
 * came at all. setData sets the arrival state and clears the cached text form, which
 * getDataAsString then rebuilds on demand; getData turns IMAGE payloads into Bitmaps.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import android.graphics.BitmapFactory;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Date;

/**
 * Contains the result object itself and the ResultId
 */
public class SimpleResult {
    private SimpleResultId resultId;
    private Object data;
    private Date arrivedAtUtc;
    private boolean arrived;
    private String dataString;

    /**
     * This constructor leaves data null and arrived false, and sets no arrival time.
     */
    public SimpleResult(SimpleResultId resultId){
        this.resultId = resultId;
    }
    public SimpleResult(ResultType type, int id){
        this(new SimpleResultId(type, id));
    }

    public SimpleResult(SimpleResultId resultId, Object data, Date arrivedAtUtc){
        this.resultId = resultId;
        setData(data, arrivedAtUtc);
    }
    /**
     * IMAGE data is decoded into a new Bitmap on every call; other types, and IMAGE results with
     * no data, are returned as stored.
     */
    public Object getData(){
        if (ResultType.IMAGE.equals(resultId.getType()) && data != null){
            return BitmapFactory.decodeByteArray(getRawData(),0, getRawData().length);
        }
        return data;
    }

    public byte[] getRawData(){
        return (byte[])data;
    }

    public void setData(Object data, Date arrivedAtUtc) {
        this.data = data;
        dataString = null;
        // Null data means not arrived, and the arrival time becomes the epoch, so it compares as
        // older than any later cutoff.
        if (data!=null){
            arrived = true;
            this.arrivedAtUtc = arrivedAtUtc;
        } else {
            arrived = false;
            this.arrivedAtUtc = new Date(0);
        }
    }

    public String getDataAsString(){
        if (dataString!=null)
            return dataString;
        // The text form is computed once after each setData call and then reused; null data gives
        // an empty string.
        dataString = data != null ? data.toString() : "";
        return dataString;
    }
    public Date getArrivedAtUtc() { return arrivedAtUtc; }
    public SimpleResultId getResultId() { return resultId; }
    public boolean isArrived() {
        return arrived;
    }
}
