/*
 * Reads and changes the camera's SD-card recording settings over HTTP, on one new thread per
 * request. Each response stream is parsed as XML by RecordInfoParser through a SAX parser. The
 * callback gets a RecordInfo on success and null on failure, and it runs on the worker thread.
 * Setting settings falls back to a second request whose plain-text reply is checked for "ok".
 */
package com.drarano.framework.camera;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class RecordingController extends HttpCommandClient {
    private static RecordingController instance;

    private RecordingController() {
        LOG_TAG = "RecordingController";
    }

    /**
     * Lazily creates the single shared controller on first call and returns the same object
     * afterwards.
     */
    public static RecordingController getInstance() {
        if (null == instance) {
            instance = new RecordingController();
        }
        return instance;
    }

    public interface RecordInfoCallback {
        public void onRecordInfo(RecordInfo recordConfig);
    }

    /**
     * Fetches the recorder settings and passes the parsed result to the callback. That result is
     * null when the stream is null or parsing fails, and any exception from building the URL or
     * opening the stream also gives null.
     */
    public void getSdRecordInfo(final RecordInfoCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = "/cgi/admin/recorder.cgi";
                    String url = buildUrl(path);
                    InputStream is = openStream(url);
                    callback.onRecordInfo(parseRecordInfo(is));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onRecordInfo(null);
                    logError("getSDcardRecordInfo", e);
                }
            }
        }.start();
    }

    /**
     * Sends params as the query string of the recorder request and reports the parsed settings.
     * Params are appended as given, with no encoding here.
     */
    public void setSdRecordInfo(final String params,
            final RecordInfoCallback callback) {
        new Thread() {
            @Override
            public void run() {
                String path = "/cgi/admin/recorder.cgi?" + params;
                try {
                    String url = buildUrl(path);
                    InputStream is = openStream(url);
                    RecordInfo recordConfig = parseRecordInfo(is);
                    // If the reply does not parse as XML, the same URL is requested a second time
                    // and read as text. The settings are therefore sent twice in that case.
                    if (null == recordConfig) {
                        // a plain "ok" reply also counts as success
                        is = openStream(url);
                        // readString returns null on a read error, and then contains throws; the
                        // catch turns that into a null callback.
                        String ok = readString(is);
                        // An empty RecordInfo signals success without settings data. A text reply
                        // without "ok" leaves recordConfig null.
                        if (ok.contains("ok")) {
                            recordConfig = new RecordInfo();
                        }
                    }
                    callback.onRecordInfo(recordConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onRecordInfo(null);
                    logError("setSDcardRecordInfo", e);
                }
            }
        }.start();
    }

    /**
     * Convert an <code>InputStream</code> to a <code>String</code> .
     * 
     * @param input
     *            the <code>InputStream</code> to be converted.
     * @return if successfully converted, return <code>String</code> that stands
     *         for the <code>InputStream</code>, otherwise return
     *         <code>null</code>.
     */
    private String readString(InputStream input) {
        // Lines are joined with no separator, so a reply of "ok" then "done" on two lines becomes
        // "okdone"; the "ok" check only needs a substring. Closing bufferedInput in finally also
        // closes the stream it wraps.
        BufferedInputStream bufferedInput = null;
        String result = null;
        StringBuffer buffer = new StringBuffer();
        try {
            bufferedInput = new BufferedInputStream(input);
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    bufferedInput));
            String line = null;
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            result = buffer.toString();
        } catch (Exception e) {
            logError("Error reading InputStream", e);
            result = null;
        } finally {
            if (null != bufferedInput) {
                try {
                    bufferedInput.close();
                } catch (IOException e) {
                    logError("Error closing InputStream", e);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a null stream or any parser error; the handler's getRecordConfig supplies
     * the result only when parsing completes.
     */
    public RecordInfo parseRecordInfo(InputStream fis) {
        if (null != fis) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser parser = spf.newSAXParser();
                RecordInfoParser iStorageParser = new RecordInfoParser();
                parser.parse(fis, iStorageParser);
                return iStorageParser.getRecordConfig();
            } catch (Exception e) {
                logError("parseSDRecord", e);
            }
        }
        return null;
    }
}
