package com.drarano.mydlinkbaby;

/* Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
    /**
     * GCM requires the app to declare this permission name to receive messages.
     */
    public final static class permission {
        public final static String C2D_MESSAGE="com.drarano.mydlinkbaby.permission.C2D_MESSAGE";
    }
}
