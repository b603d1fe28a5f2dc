/*
 * Mutable entry holding a name, an integer width and height, and pan and tilt positions, each with
 * a plain getter and setter.
 */
package com.drarano.framework.nusp.model;

public class ProfileEntry {
	 /**
	  * The fields have package access, so code in this package can set them without going through
	  * the setters.
	  */
	 String name;
     int   width;
     int   height;
     int   panPosition;
     int   tiltPosition;
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getWidth() {
        return width;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public int getHeight() {
        return height;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    public int getPanPosition() {
        return panPosition;
    }
    public void setPanPosition(int panPosition) {
        this.panPosition = panPosition;
    }
    public int getTiltPosition() {
        return tiltPosition;
    }
    public void setTiltPosition(int tiltPosition) {
        this.tiltPosition = tiltPosition;
    }
}
