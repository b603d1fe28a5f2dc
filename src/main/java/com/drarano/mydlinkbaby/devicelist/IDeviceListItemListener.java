/*
 * Callbacks from a device-list row to its host, each carrying the row's Profile: taps on the
 * camera, alert and upgrade buttons, upgrade completion and event alerts.
 */
package com.drarano.mydlinkbaby.devicelist;

import com.drarano.mydlinkbaby.model.Profile;

public interface IDeviceListItemListener {

    void onClickFWUpdate(Profile profile);

    void onClickTemperature(Profile profile);

    void onClickSound(Profile profile);

    void onClickMotion(Profile profile);

    void onClickCam(Profile profile, boolean bStreamView);

    void onFWUpgraded(Profile profile);

    void onEventAlert(Profile profile);

}
