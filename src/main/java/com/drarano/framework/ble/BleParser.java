/*
 * Turns semicolon-separated key=value text into a map after removing newlines; values stay
 * strings. For example, "a=1;b=2=3;c" yields only a→1, because b splits into three parts and c has
 * no equals sign.
 */
package com.drarano.framework.ble;

import android.annotation.TargetApi;
import android.util.Log;

import java.util.HashMap;

@TargetApi(18)
public class BleParser {
    public static HashMap<String, Object> parse(byte[] data) {
     /*
     * 字符串结构 类似
	 * wlan_txpower=0.00:CH1;wlan_txpower=0.00:CH6;wlan_txpower=0.00:CH11;
	 * wlan_power=0.00;wlan_rxpower=0.00:CH1;wlan_rxpower=0.00:CH6;wlan_rxpower
	 * =0.00:CH11; wps_pin=<pin>;system_debug=0; ***;result=OK;
		*/
        HashMap<String, Object> result = new HashMap<String, Object>();
        // Decodes with the platform default charset.
        String dataString = new String(data);
        dataString = dataString.replace("\n", "");
        String[] keyValues = dataString.split(";");

        Log.i("BLEParser", "parse data = " + dataString);
        try {
            for (int i = 0; i < keyValues.length; i++) {
                String keyValue = keyValues[i];
                if (keyValue.contains("=")) {
                    String[] KVs = keyValue.split("=");
                    // 此ble value 的返回格式不统一，有的会出现=的分隔值不是两个值的情形
                    if (KVs.length == 2) {
                        String key = KVs[0];
                        String value = KVs[1];
                        // A repeated key keeps its last value.
                        result.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
