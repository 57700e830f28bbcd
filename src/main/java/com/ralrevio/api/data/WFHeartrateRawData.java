/*
 * Holds the last heart rate page as received, with the beat time before it, and its own
 * WFCommonData.
 */
package com.ralrevio.api.data;

/**
 * The last heart rate page as received.
 */
public class WFHeartrateRawData extends WFSensorData {

    public int beatTime;
    public short beatCount;
    public short computedHeartrate;
    public int previousBeatTime;
    public WFCommonData commonData = new WFCommonData();

    public WFHeartrateRawData(long lastEventTime) {
        super(lastEventTime);
    }
}
