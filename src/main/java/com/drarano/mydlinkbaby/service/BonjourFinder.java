/*
 * Finds baby-camera devices over mDNS/DNS-SD. doSearchTask opens a JmDNS instance, listens for
 * services of type _dcamera._tcp.local., and registers its own service of that type. It then
 * sleeps for the timeout while the callbacks collect results, and finally shuts everything down.
 * Each added service triggers a resolve request. Each resolved service whose model_number the
 * device connector accepts becomes a DiscoveryResult in _resultList.
 */
package com.drarano.mydlinkbaby.service;

import android.content.Context;

import com.drarano.mydlinkbaby.model.DeviceConnector;
import com.jalsalor.debug.LogEx;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class BonjourFinder extends BaseFinder<DiscoveryResult> {
    public static final String TAG = "bonjourService";

    private JmDNS _jmdns = null;
    private ServiceListener _serviceListener = null;
    private ServiceInfo _serviceInfo;
    private String _serviceType = "_dcamera._tcp.local.";

    public BonjourFinder(Context context) {
        super(context);
    }

    @Override
    protected void doSearchTask() {
        try {
            _jmdns = JmDNS.create("");
            _jmdns.addServiceListener(_serviceType, _serviceListener = new ServiceListener() {
                @Override
                public void serviceRemoved(ServiceEvent ev) {
                }

                @Override
                public void serviceResolved(ServiceEvent ev) {
                    DiscoveryResult res = new DiscoveryResult();

                    res.modelType = ev.getInfo().getPropertyString("model_number");

                    if (DeviceConnector.isBabyCamModel(res.modelType)) {
                        res.nickName = ev.getInfo().getPropertyString("camera_name");
                        // Only the first host address of the resolved service is kept.
                        res.ip = ev.getInfo().getHostAddresses()[0];
                        // Colons are stripped, so a mac of 00:11:22:33:44:55 is stored as
                        // 001122334455.
                        res.mac = ev.getInfo().getPropertyString("mac").replace(":", "");
                        _resultList.add(res);
                        LogEx.i(TAG, "found: " + res.print());
                    }
                }

                @Override
                public void serviceAdded(ServiceEvent event) {
                    // Asks JmDNS to resolve the service with a 1 ms wait; the resolved details
                    // arrive later through serviceResolved.
                    _jmdns.requestServiceInfo(event.getType(), event.getName(), 1L);
                }
            });

            _serviceInfo = ServiceInfo.create(_serviceType, "myDlinkBabyCam", 0, "looking for babycam service from mydlinkBabyCam app.");

            _jmdns.registerService(_serviceInfo);

        } catch (IOException e) {
            e.printStackTrace();
            // Tears down whatever setup already happened, such as a created instance or an added
            // listener, before returning.
            shutdown();

            return;
        }

        try {
            // Results only arrive during this window. An interrupt, for example from stop, ends
            // the window early, and the search still shuts down.
            Thread.sleep(_timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        shutdown();

    }

    /**
     * Does nothing when no instance is open, so it can run after both a failed and a completed
     * setup.
     */
    private void shutdown() {
        if (_jmdns != null) {
            if (_serviceListener != null) {
                _jmdns.removeServiceListener(_serviceType, _serviceListener);
                _serviceListener = null;
            }

            _jmdns.unregisterAllServices();
            try {
                _jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _jmdns = null;
        }
    }

}
