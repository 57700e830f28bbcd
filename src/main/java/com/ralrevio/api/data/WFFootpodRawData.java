/*
 * Holds the fields of the last foot pod pages in public fields, with nested enums for unit health
 * and use state, and its own WFCommonData.
 */
package com.ralrevio.api.data;

/**
 * The last foot pod pages as received.
 */
public class WFFootpodRawData extends WFSensorData {

    public enum UnitHealth {
        WF_FOOTPOD_UNIT_HEALTH_OK,
        WF_FOOTPOD_UNIT_HEALTH_WARNING,
        WF_FOOTPOD_UNIT_HEALTH_ERROR
    }

    public enum UseState {
        WF_FOOTPOD_USE_STATE_INACTIVE,
        WF_FOOTPOD_USE_STATE_ACTIVE,
        WF_FOOTPOD_USE_STATE_UNSPECIFIED
    }

    public float lastTime;
    public float distance;
    public float instantaneousSpeed;
    public short strideCount;
    public short latency;
    public float cadence;
    public short moduleLocation;
    /**
     * unitHealth and useState have no default, so they stay null until something sets them.
     */
    public UnitHealth unitHealth;
    public UseState useState;
    public WFCommonData commonData = new WFCommonData();

    public WFFootpodRawData(long lastEventTime) {
        super(lastEventTime);
    }
}
