package com.drarano.mydlinkbaby.datatype;

/**
 * Thermometer alert settings: master switch, low/high trigger switches and their int thresholds.
 */
public class ThermometerInfo {
    public boolean enable;       // thermometer switch
    public boolean isLowOn;      // low temp. trigger switch
    public boolean isHighOn;     // high temp. trigger switch
    public int thresholdLow;     // low temp.
    public int thresholdHigh;    // high temp.
    public boolean unit;
}
