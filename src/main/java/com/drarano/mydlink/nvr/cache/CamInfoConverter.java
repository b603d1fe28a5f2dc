/*
 * Copies a CameraInfo field by field into a new CameraDevice. The one derived value is the
 * resolution text built from width and height.
 */
package com.drarano.mydlink.nvr.cache;

import com.drarano.framework.nusp.CameraInfo;
import com.drarano.mydlink.model.CameraDevice;

public class CamInfoConverter {
    public static CameraDevice toCameraInfo(CameraInfo model) {
        CameraDevice camera = new CameraDevice();
        // The camera id is unboxed, so a null id throws NullPointerException.
        camera.setCameraId(model.getCameraId().intValue());
        camera.setCameraId((int)model.getCameraId());
        camera.setCameraVendor(model.getCameraVendor());
        camera.setPort(model.getPort());
        camera.setAlarmCount(model.getAlarmCount());
        camera.setConnection(model.getConnection());
        camera.setIndex(model.getIndex());
        camera.setRecordCount(model.getRecordCount());
        camera.setSerial(model.getSerial());
        camera.setMacAddress(model.getMacAddress());
        camera.setVendorType(model.getVendorType());
        camera.setStatus(model.getStatus());
        camera.setOnline(Boolean.valueOf(model.isOnline()));
        camera.setPtzCount(model.getPtzCount());
        camera.setStream(model.getStream());
        camera.setChannel(model.getChannel());
        camera.setDeviceName(model.getDeviceName()); 
        camera.setDeviceId(model.getDeviceId());  
        camera.setDeviceId(Integer.valueOf(model.getDeviceId()).intValue());
        camera.setRatio(model.getRatio());
        camera.setModelType(model.getModelType());
        camera.setExtra(model.getExtra());
        camera.setWidth(model.getWidth());
        camera.setHeight(model.getHeight());
        // Width 1280 and height 720 produce "1280 x 720".
        camera.setResolution(String.format("%d x %d", model.getWidth(), model.getHeight()));     
        return camera;
    }
}
