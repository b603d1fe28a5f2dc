/*
 * Builds request signatures by joining fields with ";" into one string, encrypting it with
 * AesCrypto under the key held in each method and encoding the result with Base64Codec. signParams
 * covers an id, a version and a request time, while signUrl covers a scheme-less URL plus device,
 * version, platform and time. Neither method throws: any failure is printed and yields an empty
 * string.
 */
package com.drarano.mydlink.lite20;

import com.drarano.framework.http.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestSigner
{
    public static String signParams(String id, String ver, String reqTime)
    {
        String res = "";
        String key = "8TUXURiLnKTSwM9AytIwCsWUjq713/12utlvaISjyo4=";

        if (id == null) {
            id = "";
        }
        if (ver == null) {
            ver = "";
        }
        String _id = "";
        String _ver = "";
        try {
            _id = URLEncoder.encode(id, "UTF-8");
            _ver = URLEncoder.encode(ver, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only id and ver are URL-encoded and reqTime goes in as given, so id "a b", ver "1.0" and
        // time "123" give "a+b;1.0;123".
        String data = _id + ";" + _ver + ";" + reqTime;

        try {
            String enc = AesCrypto.encrypt(key, data);
            res = new Base64Codec().encode(enc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public static String signUrl(String url, String did, String ver, String platform, String reqTime)
    {
        String res = "";
        String key = "8TUXURiLnKTSwM9AytIwCsWUjq713/12utlvaISjyo4=";

        // The signature covers the URL without its scheme
        if (url.contains("http://")) {
            url = url.replace("http://", "");
        }
        if (url.contains("https://")) {
            url = url.replace("https://", "");
        }

        String _url = "";
        try {
            _url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String data = _url + ";" + did + ";" + ver + ";" + platform + ";" + reqTime;

        try {
            String enc = AesCrypto.encrypt(key, data);
            res = new Base64Codec().encode(enc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
}
