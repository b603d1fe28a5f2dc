/*
 * Names five connection modes as enum constants.
 */
package com.drarano.mydlink.net;

public enum ConnectMode { LocalConnect, RemoteConnect, Legacy20472048,HttpTunnel, Legacy44380,};
