/*
 * Keeps one process-wide frame timestamp in static fields; the getters return the values last
 * stored by the setters. Each call is synchronized on the class, but a set followed by a get is
 * not one atomic step, so another thread may store in between.
 */
package com.drarano.audio.stream;

// The class for storing ts of video frames that with synchronized method
public class SyncTimestamps
{
private static int frameSeconds;

private static int frameMicros;

private static int lastSeconds;

private static int lastMicros;

public static synchronized void setFrameSeconds(int seconds)
    {
         frameSeconds = seconds;
    }
    
    public static synchronized void setFrameMicros(int micros)
    {
        frameMicros = micros;
    }
    
    public static synchronized int getLastSeconds()
    {
         return frameSeconds;
    }
    
    public static synchronized int getLastMicros()
    {
         return frameMicros;
    }
}
