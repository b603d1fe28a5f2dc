package com.drarano.mydlink.litewizard.model;

/**
 * Fields of the setup QR code, stored under "QRCODE_SETTINGS" by QrcodeReminderFragment: the text
 * "model,hardware version,third,fourth,fifth[,sixth]". The setup pages read the camera's MAC from
 * the third field, its PIN (also its access point and BLE unlock password) from the converted
 * fourth and its access point / BLE name from the fifth.
 */
public class QrCodeSettings {
    public String modelName = "";
    public String deviceId = "";
    public String thirdValue = "";
    public String fourthValue = "";
    public String fifthValue = "";
    public String sixthValue = "";
    public String convertedFourthValue = "";
}
