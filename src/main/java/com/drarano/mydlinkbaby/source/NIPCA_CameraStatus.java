/*
 * Holds one snapshot of camera state parsed from key=value text lines. The snapshot covers motion,
 * PIR, storage, recording, LED, speaker and mic flags, audio detection, temperature values and
 * mode, and the camera name. reset sets defaults. parseControlData updates only the fields whose
 * keys appear in the data and leaves the rest as they were.
 */
package com.drarano.mydlinkbaby.source;

public class NIPCA_CameraStatus
{
    public boolean audio_detected;
    public int audio_detect_val;
    public boolean speaker_occupied;
    public boolean mic_muted;
    public boolean playing_music;
    public boolean autofocusbusy;
    public String camera_name;

    /**
     * Mode code set by parseControlData: 0 disable, 1 normal, 2 cold, 3 hot.
     */
    public int td;
    public int tpC;
    public int tpF;
    public boolean md1;
    public int mdv1;
    public boolean pir;
    public boolean input1;
    public boolean storagefull;
    public boolean storagefail;
    public boolean recording;
    public boolean snapshooting;
    public boolean output1;
    public boolean vsignal;
    public boolean speaker;
    public boolean mic;
    public boolean irled;
    public boolean led;

    public NIPCA_CameraStatus()
    {
        reset();
    }
    /**
     * Sets flags to false, numbers to 0 and camera_name to an empty string; speaker,
     * speaker_occupied and playing_music are not assigned here, so they keep earlier parsed
     * values, or false on a new object.
     */
    public void reset()
    {
        md1 = false;
        mdv1 = 0;
        pir = false;
        input1 = false;
        storagefull = false;
        storagefail = false;
        recording = false;
        snapshooting = false;
        output1 = false;
        vsignal = false;
        mic = false;
        irled = false;
        led = false;
        audio_detected = false;
        audio_detect_val = 0;
        mic_muted = false;
        td = 0;
        tpC = 0;
        tpF = 0;
        autofocusbusy = false;
        camera_name = "";
    }

    /**
     * Decodes the bytes with the platform default charset and applies each key=value line; keys
     * match regardless of case and unknown keys are ignored.
     */
    public boolean parseControlData(byte[] headerData)
    {
        boolean isHeaderCompleted = false;
        String headers = new String(headerData);
        String[] headerComp = null;


        // split drops trailing empty strings, so only input made wholly of newlines gives zero
        // lines and a false result; empty input yields one empty line and returns true.
        String[] lines = headers.split("\n");
        if (lines.length == 0)
        {
            return isHeaderCompleted;
        }
        for (String line : lines)
        {
            // Lines without exactly one '=' are skipped, e.g. "a=b=c" splits into three parts and
            // is ignored.
            headerComp = line.split("=");
            if (headerComp.length == 2)
            {
                // trim also strips a trailing \r, so CRLF-terminated lines parse the same as LF
                // ones.
                String key = headerComp[0].trim();
                String val = headerComp[1].trim();
                if (key.equalsIgnoreCase("tpc"))
                {
                    // Integer.valueOf throws NumberFormatException on non-numeric text; it is not
                    // caught here, so parsing stops with earlier fields already updated.
                    tpC = Integer.valueOf(val);

                }
                else if (key.equalsIgnoreCase("tpf"))
                {
                    tpF = Integer.valueOf(val);

                }
                else if (key.equalsIgnoreCase("td"))
                {
                    // Values other than these four leave td unchanged.
                    if (val.equalsIgnoreCase("disable"))
                    {
                        td = 0;
                    }
                    else if (val.equalsIgnoreCase("normal"))
                    {
                        td = 1;
                    }
                    else if (val.equalsIgnoreCase("cold"))
                    {
                        td = 2;
                    }
                    else if (val.equalsIgnoreCase("hot"))
                    {
                        td = 3;
                    }

                }
                else if (key.equalsIgnoreCase("md1"))
                {
                    // Each flag is cleared first and set only for "on" in any case, e.g. md1=ON
                    // gives true and md1=1 gives false.
                    md1 = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        md1 = true;
                    }

                }
                else if (key.equalsIgnoreCase("mdv1"))
                {
                    mdv1 = Integer.valueOf(val);

                }
                else if (key.equalsIgnoreCase("pir"))
                {
                    pir = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        pir = true;
                    }

                }
                else if (key.equalsIgnoreCase("input1"))
                {
                    input1 = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        input1 = true;
                    }

                }
                else if (key.equalsIgnoreCase("storagefull"))
                {
                    storagefull = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        storagefull = true;
                    }

                }
                else if (key.equalsIgnoreCase("storagefail"))
                {
                    storagefail = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        storagefail = true;
                    }

                }
                else if (key.equalsIgnoreCase("recording"))
                {
                    // recording takes "yes" rather than "on" as its true value.
                    recording = false;
                    if (val.equalsIgnoreCase("yes"))
                    {
                        recording = true;
                    }

                }
                else if (key.equalsIgnoreCase("snapshooting"))
                {
                    snapshooting = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        snapshooting = true;
                    }

                }
                else if (key.equalsIgnoreCase("output1"))
                {
                    output1 = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        output1 = true;
                    }

                }
                else if (key.equalsIgnoreCase("vsignal"))
                {
                    vsignal = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        vsignal = true;
                    }

                }
                else if (key.equalsIgnoreCase("speaker"))
                {
                    speaker = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        speaker = true;
                    }

                }
                else if (key.equalsIgnoreCase("mic"))
                {
                    mic = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        mic = true;
                    }

                }
                else if (key.equalsIgnoreCase("irled"))
                {
                    irled = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        irled = true;
                    }

                }
                else if (key.equalsIgnoreCase("led"))
                {
                    led = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        led = true;
                    }

                }
                else if (key.equalsIgnoreCase("audio_detected"))
                {
                    audio_detected = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        audio_detected = true;
                    }

                }
                else if (key.equalsIgnoreCase("audio_detect_val"))
                {
                    audio_detect_val = Integer.valueOf(val);

                }
                else if (key.equalsIgnoreCase("speaker_occupied"))
                {
                    speaker_occupied = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        speaker_occupied = true;
                    }

                }
                else if (key.equalsIgnoreCase("mic_muted"))
                {
                    mic_muted = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        mic_muted = true;
                    }

                }
                else if (key.equalsIgnoreCase("playing_music"))
                {
                    playing_music = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        playing_music = true;
                    }

                }
                else if (key.equalsIgnoreCase("autofocusbusy"))
                {
                    autofocusbusy = false;
                    if (val.equalsIgnoreCase("on"))
                    {
                        autofocusbusy = true;
                    }

                }
                else if (key.equalsIgnoreCase("cameraname"))
                {
                    // The key has no underscore; the trimmed value is stored, e.g. "cameraname =
                    // Nursery " gives "Nursery".
                    camera_name = val;

                }

            }

        }

        // Reached for any input with at least one line, whether or not a key matched.
        isHeaderCompleted = true;
        return isHeaderCompleted;
    }

}
