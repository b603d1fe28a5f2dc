/*
 * Holds camera settings parsed from a text reply made of key=value lines. There are two parsers
 * for two key vocabularies. parseSettingInfo reads word values such as "on", "yes" and "managed".
 * parse_700_800_SettingInfo reads other key names for several settings and numeric flags. Both
 * remove CR characters, split on LF, assign the fields whose keys match, and ignore unknown keys.
 * A line whose number fails to parse is skipped. Fields not mentioned in the reply keep their
 * earlier values, which start as false, 0 or null. The private helpers turn text values into the
 * integer codes stored in w_auth, w_encryption and i_mode.
 */
package com.drarano.mydlinkbaby.setting;

public class ConfigurationSettingInfo
{
    // wireless setting info
    public boolean w_enable;
    /**
     * True only when the value is "managed", ignoring case.
     */
    public boolean w_mode;
    public String w_essid;
    public String w_chpatterns;
    /**
     * Parsed with Integer.valueOf. A non-numeric value leaves the previous channel.
     */
    public int w_channel;
    /**
     * Code from getWirelessAuth: 1 shared, 2 wpa-psk, 3 wpa2-psk, 0 anything else.
     */
    public int w_auth;
    /**
     * Code from getWirelessEncryption: 1 wep, 2 tkip, 3 aes, 0 anything else.
     */
    public int w_encryption;
    public String w_passphrase;
    
    // sound monitor setting info
    public boolean a_enable;
    public int a_sensitivity;
    
    // motion detect setting info
    public boolean m_enable;
    public String m_mbmask;
    public int m_sensitivity;
    
    // temperature monitor setting info
    public boolean t_enable;
    public boolean t_high_detect;
    public boolean t_low_detect;
    public int t_high_threshold;
    public int t_low_threshold;
    /**
     * True means Celsius, because only the value "c" sets it.
     */
    public boolean t_unit;
    
    // LED light setting info
    public boolean l_led;
    
    // ICR settings
    public int i_mode;
    /**
     * Neither parser shown here assigns these key fields, so they stay null or 0 unless set
     * elsewhere.
     */
    public String w_key1;
    public String w_key2;	
	public String w_key3;
	public String w_key4;
	public int w_activekey;
	public int w_keylength;
	public int w_format;
    
    public ConfigurationSettingInfo()
    {
    	
    }
    
    /**
     * Example: "w_channel=6\r\nm_enable=yes\r\nfoo=1" sets w_channel to 6 and m_enable to true,
     * ignores foo, and returns true. Any non-null string returns true, even one with no known key,
     * because splitting always yields at least one line. Only null returns false.
     */
    public boolean parseSettingInfo(String setting_str)
    {
    	boolean ret = false;
    	if (setting_str != null)
    	{   
    		setting_str = setting_str.replace("\r", "");
    		String[] line = setting_str.split("\n");
    		if (line.length > 0)
    		{
    			for(int i=0; i<line.length; i++)
	    		{	
    				// Without a limit, split drops trailing empty parts. So "w_essid=" gives one
    				// part, and a value containing '=' gives three or more parts. Either line
    				// fails the length check and is ignored.
    				String[] sp = line[i].split("=");
    				// Only Integer.valueOf can throw NumberFormatException here. Catching it
    				// inside the loop loses just that line and lets the later lines parse.
    				try
    				{
	    				if (sp.length == 2)
	    				{
	    					if (sp[0].equals("w_enable"))
	    			    	{
	    			    		// w_enable, t_high_detect, t_low_detect and l_led become true for
	    			    		// "on". a_enable, m_enable and t_enable become true for "yes". Any
	    			    		// other text sets the field false.
	    			    		w_enable = sp[1].equalsIgnoreCase("on")?true:false;
	    			    	}
	    					else if (sp[0].equals("w_mode"))
	    			    	{
	    			    		w_mode = sp[1].equalsIgnoreCase("managed")?true:false;
	    			    	}
	    					else if (sp[0].equals("w_essid"))
	    			    	{
	    			    		w_essid = sp[1];
	    			    	}
	    					else if (sp[0].equals("w_chpatterns"))
	    			    	{
	    			    		w_chpatterns = sp[1];
	    			    	}
	    					else if (sp[0].equals("w_channel"))
	    			    	{
	    			    		w_channel = Integer.valueOf(sp[1]);
	    			    	}
	    					else if (sp[0].equals("w_auth"))
	    			    	{
	    			    		w_auth = getWirelessAuth(sp[1]);
	    			    	}
	    					else if (sp[0].equals("w_encryption"))
	    			    	{
	    			    		w_encryption = getWirelessEncryption(sp[1]);
	    			    	}
	    					else if (sp[0].equals("w_passphrase"))
	    			    	{
	    			    		w_passphrase = sp[1];
	    			    	}
	    					
	    					
	    					else if (sp[0].equals("a_enable"))
	    			    	{
	    			    		a_enable = sp[1].equalsIgnoreCase("yes")?true:false;
	    			    	}
	    					else if (sp[0].equals("a_sensitivity"))
	    			    	{
	    			    		a_sensitivity = Integer.valueOf(sp[1]);
	    			    	}
	    					
	    					
	    					else if (sp[0].equals("m_enable"))
	    			    	{
	    			    		m_enable = sp[1].equalsIgnoreCase("yes")?true:false;
	    			    	}
	    					else if (sp[0].equals("m_mbmask"))
	    			    	{
	    			    		m_mbmask = sp[1];
	    			    	}
	    					else if (sp[0].equals("m_sensitivity"))
	    			    	{
	    			    		m_sensitivity = Integer.valueOf(sp[1]);
	    			    	}
	    					
	    					
	    					else if (sp[0].equals("t_enable"))
	    			    	{
	    			    		t_enable = sp[1].equalsIgnoreCase("yes")?true:false;
	    			    	}
	    					else if (sp[0].equals("t_high_detect"))
	    			    	{
	    			    		t_high_detect = sp[1].equalsIgnoreCase("on")?true:false;
	    			    	}
	    					else if (sp[0].equals("t_low_detect"))
	    			    	{
	    			    		t_low_detect = sp[1].equalsIgnoreCase("on")?true:false;
	    			    	}
	    					else if (sp[0].equals("t_high_threshold"))
	    			    	{
	    			    		t_high_threshold = Integer.valueOf(sp[1]);
	    			    	}
	    					else if (sp[0].equals("t_low_threshold"))
	    			    	{
	    			    		t_low_threshold = Integer.valueOf(sp[1]);
	    			    	}
	    					else if (sp[0].equals("t_unit"))
	    			    	{
	    			    		t_unit = sp[1].equalsIgnoreCase("c")?true:false; // true is degree c
	    			    	}
	    					
	    					
	    					else if (sp[0].equals("l_led"))
	    			    	{
	    			    		l_led = sp[1].equalsIgnoreCase("on")?true:false;
	    			    	}
	    					
	    					
	    					else if (sp[0].equals("i_mode"))
	    			    	{
	    			    		// Text values become codes through getICRMode, for example "night"
	    			    		// becomes 1 and unrecognised text becomes 2.
	    			    		i_mode = getICRMode(sp[1]);
	    			    	}
	    				}
    				}
    				catch (NumberFormatException e)
    				{
    				}
	    		}
    			// Set even if no key matched, so callers cannot use the result to tell whether
    			// anything was read.
    			ret = true;
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Same flow as parseSettingInfo, but several settings use other key names and numeric flags.
     * WirelessDisable, SSID and PreSharedKey replace w_enable, w_essid and w_passphrase. The
     * SoundDetection and MotionDetection keys replace the a_ and m_ keys. LEDControl and
     * DayNightMode replace l_led and i_mode. The remaining keys are shared with the first parser.
     */
    public boolean parse_700_800_SettingInfo(String setting_str)
    {
    	boolean ret = false;
    	if (setting_str != null)
    	{   
    		setting_str = setting_str.replace("\r", "");
    		String[] line = setting_str.split("\n");
    		if (line.length > 0)
    		{
    			for(int i=0; i<line.length; i++)
	    		{	
    				// The -1 limit keeps empty values, so "SSID=" sets w_essid to an empty string.
    				// A value that contains another '=' keeps only the text before it.
    				String[] sp = line[i].split("=", -1);
    				try
    				{    					
    					if (sp[0].equals("WirelessDisable"))
    			    	{
    					// The flag is inverted here: WirelessDisable=0 means wireless is on, and
    					// any other number means it is off.
    					if(Integer.valueOf(sp[1]) == 0)
	    			    		w_enable= true;
	    			    	else
	    			    		w_enable= false;
    			    	}
    					else if (sp[0].equals("w_mode"))
    			    	{
    					
    			    		w_mode = sp[1].equalsIgnoreCase("managed")?true:false;
    			    	}
    					else if (sp[0].equals("SSID"))
    			    	{
    					
    			    		w_essid = sp[1];
    			    	}
    					else if (sp[0].equals("w_chpatterns"))
    			    	{
    					
    			    		w_chpatterns = sp[1];
    			    	}
    					else if (sp[0].equals("w_channel"))
    			    	{
    						
    			    		w_channel = Integer.valueOf(sp[1]);
    			    	}
    					else if (sp[0].equals("w_auth"))
    			    	{
    						
    			    		w_auth = getWirelessAuth(sp[1]);
    			    	}
    					else if (sp[0].equals("w_encryption"))
    			    	{
    						
    			    		w_encryption = getWirelessEncryption(sp[1]);
    			    	}
    					else if (sp[0].equals("PreSharedKey"))
    			    	{
    						
    			    		w_passphrase = sp[1];
    			    	}
    					
    					
    					else if (sp[0].equals("SoundDetectionEnable"))
    			    	{
    			    		// Only 1 enables. Any other integer disables, and a non-numeric value
    			    		// leaves a_enable unchanged.
    			    		if(Integer.valueOf(sp[1]) == 1)
    			    			a_enable = true;
    			    		else
    			    			a_enable = false;
    			    	}
    					else if (sp[0].equals("SoundDetectionDB"))
    			    	{						
    						a_sensitivity = Integer.valueOf(sp[1]);
    			    	}
    					
    					
    					else if (sp[0].equals("MotionDetectionEnable"))
    			    	{						
    			    		if(Integer.valueOf(sp[1]) == 1)
    			    			m_enable= true;
    			    		else
    			    			m_enable= false;
    			    	}
    					else if (sp[0].equals("MotionDetectionBlockSet"))
    			    	{						
    			    		// The block-set string is stored as given, in the same field the first
    			    		// parser fills from m_mbmask.
    			    		m_mbmask = sp[1];
    			    	}
    					else if (sp[0].equals("MotionDetectionSensitivity"))
    			    	{
    						
    			    		m_sensitivity = Integer.valueOf(sp[1]);
    			    	}
    					
    					
    					else if (sp[0].equals("t_enable"))
    			    	{
    						
    			    		t_enable = sp[1].equalsIgnoreCase("yes")?true:false;
    			    	}
    					else if (sp[0].equals("t_high_detect"))
    			    	{
    						
    			    		t_high_detect = sp[1].equalsIgnoreCase("on")?true:false;
    			    	}
    					else if (sp[0].equals("t_low_detect"))
    			    	{
    						
    			    		t_low_detect = sp[1].equalsIgnoreCase("on")?true:false;
    			    	}
    					else if (sp[0].equals("t_high_threshold"))
    			    	{
    						
    			    		t_high_threshold = Integer.valueOf(sp[1]);
    			    	}
    					else if (sp[0].equals("t_low_threshold"))
    			    	{						
    			    		t_low_threshold = Integer.valueOf(sp[1]);
    			    	}
    					else if (sp[0].equals("t_unit"))
    			    	{					
    			    		t_unit = sp[1].equalsIgnoreCase("c")?true:false; // true is degree c
    			    	}
    					 
    					
    					else if (sp[0].equals("LEDControl"))
    			    	{						
    			    		// "0" means the LED is on
    			    		if(sp[1].equalsIgnoreCase("0"))
    			    			l_led = true;
    			    		else
    			    			l_led = false;
    			    	}
    					
    					
    					else if (sp[0].equals("DayNightMode"))
    			    	{
    			    		// Stored as the device's number without the getICRMode mapping, so
    			    		// values outside 0 to 2 pass through unchanged.
    			    		i_mode = Integer.valueOf(sp[1]);
    			    	}
    					
    				}
    				catch (NumberFormatException e)
    				{
    				}
	    		}
    			ret = true;
    		}
    	}
    	
    	return ret;
    }
   
    
    /**
     * The comparison ignores case. Any text not listed, including an empty string, maps to 0.
     */
    private int getWirelessAuth(String str)
    {
    	if (str.equalsIgnoreCase("shared"))
    		return 1;
    	else if (str.equalsIgnoreCase("wpa-psk"))
    		return 2;
    	else if (str.equalsIgnoreCase("wpa2-psk"))
    		return 3;
    	else
    		return 0;
    }
    
    /**
     * The comparison ignores case. Any unrecognised text maps to 0.
     */
    private int getWirelessEncryption(String str)
    {
    	if (str.equalsIgnoreCase("wep"))
    		return 1;
    	else if (str.equalsIgnoreCase("tkip"))
    		return 2;
    	else if (str.equalsIgnoreCase("aes"))
    		return 3;
    	else
    		return 0;
    }
    
    /**
     * "day" maps to 0 and "night" to 1. "auto" and every unrecognised value map to 2.
     */
    private int getICRMode(String str)
    {
    	if (str.equalsIgnoreCase("day"))
    		return 0;
    	else if (str.equalsIgnoreCase("night"))
    		return 1;
    	else if (str.equalsIgnoreCase("auto"))
    		return 2;
    	return 2;
    }
}
