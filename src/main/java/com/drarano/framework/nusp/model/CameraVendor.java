/*
 * Five vendor constants. Declaration order fixes their ordinal values, with UNKNOWN last.
 */
package com.drarano.framework.nusp.model;

public enum CameraVendor {
    APPRO,
    NIPCA,
    ALPHA,
    DCS940L,
    UNKNOWN
}
