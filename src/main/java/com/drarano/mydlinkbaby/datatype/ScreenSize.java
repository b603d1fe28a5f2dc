/*
 * Mutable width and height pair with public fields, no validation or units.
 */
package com.drarano.mydlinkbaby.datatype;

public class ScreenSize {

    public int width;
    public int height;

    public ScreenSize() {
    }

}
