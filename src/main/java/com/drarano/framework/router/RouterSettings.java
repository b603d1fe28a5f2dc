/*
 * Keeps an in-memory copy of a router's configuration as one shared object. Load and update
 * methods parse router XML into section stores: fixed-position String arrays, name-keyed maps for
 * the two radios, and parallel vectors for the access lists. Get methods read these stores for
 * display, and set methods edit them. Each set method compares its section with the snapshot taken
 * by backup() and sets or clears that section's change flag. The fill methods flatten the current
 * values into key/value maps to send back, and restore() rolls every snapshotted section back.
 * setContext must come before any setter that calls remindOnChange, and backup() after loading, so
 * that the comparisons have a baseline.
 */
package com.drarano.framework.router;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarano.framework.log.Logger;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RouterSettings {
	/**
	 * Constants are slot indices into networkFields, in the order parseFields meets the XML text
	 * values. NETWORK_FIELDS_COUNT stays last so its ordinal equals the number of slots; the other
	 * counting enums follow the same pattern.
	 */
	public enum NetworkField {
		ROUTER_NAME,
		ROUTER_MODEL,
		LAN_NETWROK_ADDRESS,
		DHCP_SERVER_ENABLED,
		ROUTER_MAC,
		ROUTER_VER,
		ROUTER_TIME,
		ROUTER_LAN,
		ROUTER_WIRELESS,
		NETWORK_FIELDS_COUNT
	}

	public enum InternetField {
		IP_ADDRESS,
		DNS,
		MAC,
		WAN_MODE,
		DOWN_VALUE,
		UP_VALUE,
		INTERNET_FIELDS_COUNT
	}

	/**
	 * Each constant carries the XML element name that parseFieldMap uses as the map key, so
	 * lookups go through getValue() rather than the ordinal.
	 */
	public enum WirelessField24g
	{
		 WIRELESS_STA("Wireless_sta"),
		 DNS("dns"),
		 F_AUTO_CHANNEL("f_auto_channel"),
		 SSID("ssid"),   
		 CHANNEL("channel"),
		 MAC("mac"),
		 F_AUTHENTICATION("f_authentication"),
		 F_WEP_AUTH_TYPE("f_wep_auth_type"),
		 CIPHER_TYPE("cipher_type"),
		 F_WEP_LEN("f_wep_len"),
		 F_WEP_FORMAT("f_wep_format"),
		 F_WEP_DEF_KEY("f_wep_def_key"),
		 F_WEP("f_wep"),
		 F_WPS_PSK("f_wps_psk"),
		 F_WPA_PSK_TYPE("f_wpa_psk_type"),
		 F_RADIUS_IP1("f_radius_ip1"),
		 F_RADIUS_PORT1("f_radius_port1"),		 
		 F_RADIUS_SECRET1("f_radius_secret1");	 
		
		 private final String value;		 

		 WirelessField24g(String vaule){
			 this.value = vaule;
		 }

		 public String getValue() {
		  return value;
		}	 
	}
	
	/**
	 * Uses the same element names as the 2.4 GHz enum, but the two maps are filled independently.
	 */
	public enum WirelessField5g
	{
		 WIRELESS_STA("Wireless_sta"),
		 DNS("dns"),
		 F_AUTO_CHANNEL("f_auto_channel"),
		 SSID("ssid"),   
		 CHANNEL("channel"),
		 MAC("mac"),
		 F_AUTHENTICATION("f_authentication"),
		 F_WEP_AUTH_TYPE("f_wep_auth_type"),
		 CIPHER_TYPE("cipher_type"),
		 F_WEP_LEN("f_wep_len"),
		 F_WEP_FORMAT("f_wep_format"),
		 F_WEP_DEF_KEY("f_wep_def_key"),
		 F_WEP("f_wep"),
		 F_WPS_PSK("f_wps_psk"),
		 F_WPA_PSK_TYPE("f_wpa_psk_type"),
		 F_RADIUS_IP1("f_radius_ip1"),
		 F_RADIUS_PORT1("f_radius_port1"),
		 F_RADIUS_SECRET1("f_radius_secret1");	
		  
		 private final String value;		 
		 WirelessField5g(String vaule){
			 this.value = vaule; 
		 }
		 
		 public String getValue() {
		  return value;
		}	 	 
	}

	/**
	 * Describes one row of the flat dhcpClientFields table. Row r starts at slot 6*r and a field
	 * sits at that start plus its ordinal, so the MAC of row 2 is slot 13.
	 */
	public enum DhcpClientField {
		IP_ADDRESS,
		MAC,
		HOST_NAME,
		SECONDS_REMAINING,
		IS_RESERVATION,
		LEARNED_BY,
		DHCPCLIENT_FIELDS_COUNT
	}

	/**
	 * Entries are kept as three parallel vectors: index i of addrs, hostnames and enables
	 * describes the same entry, and the outer mutators touch all three together so their lengths
	 * stay equal.
	 */
	public class MacFilter {
		String mode;
		Vector<String> addrs;
		Vector<String> hostnames;
		Vector<String> enables;

		MacFilter() {
			mode = "0";
			addrs = new Vector<String>();
			hostnames = new Vector<String>();
			enables = new Vector<String>();
		}

		/**
		 * Builds a new filter with fresh vectors holding the same String elements, so adds and
		 * removes on either object leave the other untouched; backup() and restore() rely on this.
		 */
		protected MacFilter copy() {
			MacFilter mf = new MacFilter();

			@SuppressWarnings("unchecked")
			Vector<String> addrsClone = (Vector<String>) addrs.clone();
			@SuppressWarnings("unchecked")
			Vector<String> hostnamesClone = (Vector<String>) hostnames.clone();
			@SuppressWarnings("unchecked")
			Vector<String> enablesClone = (Vector<String>) enables.clone();

			mf.addrs = addrsClone;
			mf.hostnames = hostnamesClone;
			mf.enables = enablesClone;
			mf.mode = mode;

			return mf;
		}

		/**
		 * Compares the mode and then the address and enable lists element by element in order.
		 * Hostnames are not compared, so an edit that only renames a host leaves the outer change
		 * flag false.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return false;

			if (obj == null)
				return false;

			if (!(obj instanceof MacFilter))
				return false;

			MacFilter mf = (MacFilter)obj;
			if (!(mode.equals(mf.mode)))
				return false;

			if (addrs.size() != mf.addrs.size())
				return false;
			else {
				for (int i = 0; i < addrs.size(); i++) {
					if (!(addrs.get(i).equals(mf.addrs.get(i))))
						return false;
				}
			}

			if (enables.size() != mf.enables.size())
				return false;
			else {
				for (int i = 0; i < enables.size(); i++) {
					if (!(enables.get(i).equals(mf.enables.get(i))))
						return false;
				}
			}

			return true;
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return this.copy();
		}
	}

	/**
	 * Same parallel-vector layout as MacFilter. setWlanAclEntry fills only addrs and enables, so
	 * hostnames comes only from parsed XML.
	 */
	public class WlanAcl {
		String mode;
		Vector<String> addrs;
		Vector<String> enables;
		Vector<String> hostnames;

		WlanAcl() {
			mode = "0";
			addrs = new Vector<String>();
			enables = new Vector<String>();
			hostnames = new Vector<String>();
		}

		/**
		 * Makes the same independent-vector copy as MacFilter.copy, for the WLAN ACL snapshot.
		 */
		protected WlanAcl copy(){
			WlanAcl wacl = new WlanAcl();

			@SuppressWarnings("unchecked")
			Vector<String> addrsClone = (Vector<String>) addrs.clone();
			@SuppressWarnings("unchecked")
			Vector<String> enablesClone = (Vector<String>) enables.clone();
			@SuppressWarnings("unchecked")
			Vector<String> hostnamesClone = (Vector<String>) hostnames.clone();

			wacl.addrs = addrsClone;
			wacl.enables = enablesClone;
			wacl.hostnames = hostnamesClone;
			wacl.mode = mode;

			return wacl;
		}

		/**
		 * Like MacFilter.equals, checks mode, addresses and enables in order and ignores
		 * hostnames.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return false;

			if (obj == null)
				return false;

			if (!(obj instanceof WlanAcl))
				return false;

			WlanAcl wacl = (WlanAcl)obj;

			if (!(mode.equals(wacl.mode)))
				return false;

			if (addrs.size() != wacl.addrs.size())
				return false;
			else {
				for (int i = 0; i < addrs.size(); i++) {
					if (!(addrs.get(i).equals(wacl.addrs.get(i))))
						return false;
				}
			}	

			if (enables.size() != wacl.enables.size())
				return false;
			else {
				for (int i = 0; i < enables.size(); i++) {
					if (!(enables.get(i).equals(wacl.enables.get(i))))
						return false;
				}
			}		
			return true;
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return this.copy();   
		}
	}

	public enum AdminField {
		WEB_SERVER_ALLOW_WAN_HTTP,
		WEB_SERVER_WAN_PORT_HTTP,
		ADMIN_FIELDS_COUNT
	}

	public enum PortForwardingField {
		NAME,
		IP,
		LAN_PORT,
		WAN_PORT,
		PROTOCOL,
		ON_OFF,
		PORTFORWARDING_FIELDS_COUNT
	}

	/**
	 * Groups every address that parseDnsQueryXml reports for one host name.
	 */
	public class DnsEntry {
		String host;
		Vector<String> addresses;

		DnsEntry() {
			host = "";
			addresses = new Vector<String>();
		}
	}

	/**
	 * Holds event keys sorted by the status word of each record. Only unwelcomeEvents is read
	 * back, through getEventHistoryCount and getEventHistoryEntry.
	 */
	public class EventHistory {
		Vector<String> newEvents;
		Vector<String> haveEvents;
		Vector<String> unwelcomeEvents;

		EventHistory() {
			newEvents = new Vector<String>();
			haveEvents = new Vector<String>();
			unwelcomeEvents = new Vector<String>();
		}
	}

	/**
	 * Slot order for emailFields, which parseFields fills by position from the email XML.
	 */
	public enum EmailField {		
		CONFIG_LOG_TO_SYSLOG,
		CONFIG_LOG_SYSLOG_ADDR,
		LOG_OPT_SYSTEM,
		LOG_OPT_DROPPACKETS,
		LOG_OPT_SYSACTIVITY,
		SMTP_EMAIL_ADDR,
		SMTP_EMAIL_SUBJECT,
		SMTP_EMAIL_FROM_EMAIL_ADDR,
		SMTP_EMAIL_SERVER_ADDR,	
		SMTP_EMAIL_ENABLE_SMTP_AUTH,	
		SMTP_EMAIL_ACC_NAME,
		SMTP_EMAIL_PASS,
		SMTP_EMAIL_PORT,
		SMTP_EMAIL_SECRET,
		EMAIL_FIELDS_COUNT;
	}

	public enum LogOptField {
		LOG_ENABLE,
		LOG_USERLOGINFO,
		LOG_FWUPGRADE,
		LOG_WIRELESSWARN,
		LOGOPT_FIELDS_COUNT;
	}

	private String logTag = "RouterSettings";

	private Context context;

	/**
	 * One flag per section. A section's setters set it when the live data differs from its
	 * snapshot; its load method or resetChangeFlags clears it.
	 */
	private boolean networkChanged;
	private boolean internetChanged;
	private boolean wireless24gChanged;
	private boolean wireless5gChanged;
	private boolean macFilterChanged;
	private boolean wlanAclChanged;
	private boolean adminChanged;
	private boolean dnsQueryChanged;
	private boolean emailChanged;
	private boolean logOptChanged;

	private String[] networkFields;
	private String[] internetFields;	
	private HashMap<String, String> wireless24g;
	private HashMap<String, String> wireless5g;
	private MacFilter macFilter;
	private WlanAcl wlanAcl;
	private String[] dhcpClientFields;
	private String[] portForwardingFields;
	private String[] adminFields;

	private String[] emailFields;
	private String[] logOptFields;
	
	private Vector<DnsEntry> dnsEntries;
	private EventHistory eventHistory;

	/**
	 * Snapshots taken by backup() and copied back by restore(); the setters compare against them.
	 * Internet, DHCP client and DNS data have no snapshot.
	 */
	private String[] networkBackup;
	private HashMap<String, String> wireless24gBackup;
	private HashMap<String, String> wireless5gBackup;
	private MacFilter macFilterBackup;
	private WlanAcl wlanAclBackup;
	private String[] adminBackup;
	private String[] portForwardingBackup;

	private String[] emailBackup;
	private String[] logOptBackup;
	
	private static RouterSettings instance = null;

	/**
	 * Allocates every section empty, with arrays sized from the counting enums: the DHCP table
	 * holds 253 rows of 6 slots (1518) and port forwarding 24 rows of 6 (144). Array slots stay
	 * null until a load fills them.
	 */
	private RouterSettings() {
		resetChangeFlags();

		networkFields = new String[NetworkField.NETWORK_FIELDS_COUNT.ordinal()];
		internetFields = new String[InternetField.INTERNET_FIELDS_COUNT.ordinal()];
	
		wireless24g = new HashMap<String, String>();
		wireless5g = new HashMap<String, String>();

		macFilter = new MacFilter();
		wlanAcl = new WlanAcl();

		dhcpClientFields = new String[DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal() * 253];
		portForwardingFields = new String[PortForwardingField.PORTFORWARDING_FIELDS_COUNT.ordinal() * 24];
		adminFields = new String[AdminField.ADMIN_FIELDS_COUNT.ordinal()];
		emailFields = new String[EmailField.EMAIL_FIELDS_COUNT.ordinal()];
		logOptFields = new String[LogOptField.LOGOPT_FIELDS_COUNT.ordinal()];
		dnsEntries = new Vector<DnsEntry>();
		
		eventHistory = new EventHistory();
	}

	/**
	 * Creates the object on the first call; every caller then shares this one instance and all its
	 * state.
	 */
	public static RouterSettings getInstance() {
		if (instance == null)
			instance = new RouterSettings();
		return instance;
	}

	/**
	 * Must be set before any setter that calls remindOnChange, because that method reads shared
	 * preferences through this context.
	 */
	public void setContext(Context c) {
		context = c;
	}

	/**
	 * True when any section flag is set; remindOnChange checks it before an edit is applied.
	 */
	public boolean hasChanges() {
		return networkChanged | internetChanged | wireless24gChanged | wireless5gChanged | macFilterChanged 
					| wlanAclChanged |adminChanged | dnsQueryChanged | emailChanged | logOptChanged;
	}

	/**
	 * Only the two access-control sections count here.
	 */
	public boolean hasAccessChanges() {
		return macFilterChanged | wlanAclChanged;
	}

	public void resetChangeFlags() {
		networkChanged = false;
		internetChanged = false;
		wireless24gChanged = false;
		wireless5gChanged = false;
		macFilterChanged = false;
		wlanAclChanged = false;
		adminChanged = false;
		dnsQueryChanged = false;
		emailChanged = false;
		logOptChanged = false;
	}

	/**
	 * Fixes the baseline that every setter compares against, so call it after loading. Arrays and
	 * maps are copied shallowly, which suffices because their elements are immutable Strings.
	 */
	public void backup() {
		networkBackup = (String[]) networkFields.clone();
		wireless24gBackup = (HashMap<String, String>) wireless24g.clone();
		wireless5gBackup = (HashMap<String, String>) wireless5g.clone();
		macFilterBackup = (MacFilter) macFilter.copy();
		wlanAclBackup = (WlanAcl) wlanAcl.copy();
		adminBackup = (String[]) adminFields.clone();
		portForwardingBackup = (String[]) portForwardingFields.clone();
		emailBackup = (String[]) emailFields.clone();
		logOptBackup = (String[]) logOptFields.clone();
	}

	/**
	 * Clears the flags and copies each snapshot back instead of sharing it, so edits after a
	 * restore never alter the snapshot and a second restore still works. Needs a prior backup().
	 */
	public void restore() {
		resetChangeFlags();
		networkFields = (String[]) networkBackup.clone();
		wireless24g = (HashMap<String, String>) wireless24gBackup.clone();
		wireless5g = (HashMap<String, String>) wireless5gBackup.clone();
		macFilter = macFilterBackup.copy();
		wlanAcl = wlanAclBackup.copy();
		adminFields = (String[]) adminBackup.clone();
		portForwardingFields = (String[]) portForwardingBackup.clone();
		emailFields = (String[]) emailBackup.clone();
		logOptFields = (String[]) logOptBackup.clone();
	}

	/**
	 * Clears the flag only; the snapshot stays unchanged until backup() runs again.
	 */
	public boolean loadNetwork(String xml) {
		networkChanged = false;
		return parseFields(xml, NetworkField.NETWORK_FIELDS_COUNT.ordinal(), networkFields);
	}

	/**
	 * Sends back only the LAN address and the DHCP switch.
	 */
	public void fillNetworkMap(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");
		map.put("config.lan_network_address", networkFields[NetworkField.LAN_NETWROK_ADDRESS.ordinal()]);
		map.put("config.dhcp_server_enabled", networkFields[NetworkField.DHCP_SERVER_ENABLED.ordinal()]);		
	}

	public String getNetworkField(NetworkField field) {
		return networkFields[field.ordinal()];
	}

	public boolean isNetworkChanged() {
		return networkChanged;
	}

	public boolean loadInternet(String xml) {
		internetChanged = false;
		return parseFields(xml, InternetField.INTERNET_FIELDS_COUNT.ordinal(), internetFields);
	}
		
	public String getInternetField(InternetField field) {
		return internetFields[field.ordinal()];
	}	
	
	/**
	 * Takes the text between the first <ssid> and the last </ssid>, escapes the five XML special
	 * characters, then replaces every occurrence of the raw text in the document. Ampersand is
	 * escaped first so the entities added afterwards are not escaped again; for example a&b<c
	 * becomes a&amp;b&lt;c.
	 */
	private String escapeSsid(String oriXML){
		String result = null;

		String ssid = oriXML.substring(oriXML.indexOf("<ssid>") + 6, oriXML.lastIndexOf("</ssid>"));
		String escapedSsid = ssid
				.replaceAll("&", "&amp;")
				.replaceAll("'", "&apos;")
				.replaceAll("\"", "&quot;")
				.replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;");

		result = (oriXML != null) ? (oriXML.replace(ssid, escapedSsid)) : "";

		return result;
	}
	
	/**
	 * Removes line breaks and tabs, turns common entities back into raw characters, then
	 * re-escapes only the SSID so that a name holding markup characters still parses. The model
	 * argument is not used.
	 */
	public boolean updateWireless24g(String xml, String model) {
		wireless24gChanged = false;
		Logger.info(logTag, "updateWireless",  "updateWireless 24g config length = " + xml.length());	
	
		xml = xml.replaceAll("\r\n", "");
		xml = xml.replaceAll("\n", "");
        xml = xml.replaceAll("\t", "");
        
        //Unescape for parsing xml  
    	xml = xml.replaceAll("&amp;", "&");
    	xml = xml.replaceAll("&apos;", "'");
    	xml = xml.replaceAll("&quot;", "\"");
    	xml = xml.replaceAll("&#39;", "'");
    	xml = xml.replaceAll("&lt;", "<");
    	xml = xml.replaceAll("&gt;", ">");
    	xml = xml.replaceAll("&nbsp;", " ");
    	
		xml = escapeSsid(xml);		
		return parseFieldMap(xml, wireless24g);
	}
	
	/**
	 * Unlike the 2.4 GHz path, this escapes ampersands and quotes across the whole document before
	 * escapeSsid runs on the SSID. The model argument is not used.
	 */
	public boolean updateWireless5g(String xml, String model) {
		wireless5gChanged = false;
		Logger.info(logTag, "updateWireless5g", "updateWireless 5g config length = " + xml.length());	
		
		xml = xml.replaceAll("\r\n", "");
		xml = xml.replaceAll("\n", "");
        xml = xml.replaceAll("\t", "");
        xml = xml.replaceAll("&", "&amp;");
        xml = xml.replaceAll("'", "&apos;");
        xml = xml.replaceAll("\"", "&quot;");
	
		xml = escapeSsid(xml);		
		return parseFieldMap(xml, wireless5g);
	}

	/**
	 * Builds the form for the 2.4 GHz radio, with hidden SSID, WEP auth type and WEP format sent
	 * as constants. A cipher other than 1, 2 or 3, or a missing one, becomes 3, so a stored 5 is
	 * sent as 3; a PSK type other than 1 becomes 2.
	 */
	public void fillWireless24gMap(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");
		map.put("f_enable", wireless24g.get(WirelessField24g.WIRELESS_STA.getValue()));
		map.put("f_channel", wireless24g.get(WirelessField24g.CHANNEL.getValue()));
		map.put("f_auto_channel", wireless24g.get(WirelessField24g.F_AUTO_CHANNEL.getValue()));
		map.put("f_ap_hidden", "0");
		map.put("f_ssid", wireless24g.get(WirelessField24g.SSID.getValue()));		
		map.put("f_authentication", wireless24g.get(WirelessField24g.F_AUTHENTICATION.getValue()));
		map.put("f_wep_auth_type", "1");
		String tmpCipher = wireless24g.get(WirelessField24g.CIPHER_TYPE.getValue());
		if(tmpCipher == null || (!tmpCipher.equals("1") && !tmpCipher.equals("2") && !tmpCipher.equals("3")))
			tmpCipher = "3";
		map.put("f_cipher", tmpCipher);				
		map.put("f_wep_len", wireless24g.get(WirelessField24g.F_WEP_LEN.getValue()));
		map.put("f_wep_format", "1");
		map.put("f_wep_def_key", wireless24g.get(WirelessField24g.F_WEP_DEF_KEY.getValue()));				
		map.put("f_wep", wireless24g.get(WirelessField24g.F_WEP.getValue()));
		map.put("f_wpa_psk", wireless24g.get(WirelessField24g.F_WPS_PSK.getValue()));
		String tmpWpaPskType = wireless24g.get(WirelessField24g.F_WPA_PSK_TYPE.getValue());
		if(tmpWpaPskType == null || !tmpWpaPskType.equals("1"))
			tmpWpaPskType = "2";
		map.put("f_wpa_psk_type", tmpWpaPskType);
		
		map.put("f_radius_ip1", wireless24g.get(WirelessField24g.F_RADIUS_IP1.getValue()));
		map.put("f_radius_port1", wireless24g.get(WirelessField24g.F_RADIUS_PORT1.getValue()));
		map.put("f_radius_secret1", wireless24g.get(WirelessField24g.F_RADIUS_SECRET1.getValue()));		
	}
		
	/**
	 * Builds the same form with the same defaults as the 2.4 GHz version, reading the 5 GHz map.
	 */
	public void fillWireless5gMap(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");		
		map.put("f_enable", wireless5g.get(WirelessField5g.WIRELESS_STA.getValue()));
		map.put("f_channel", wireless5g.get(WirelessField5g.CHANNEL.getValue()));
		map.put("f_auto_channel", wireless5g.get(WirelessField5g.F_AUTO_CHANNEL.getValue()));
		map.put("f_ap_hidden", "0");
		map.put("f_ssid", wireless5g.get(WirelessField5g.SSID.getValue()));		
		map.put("f_authentication", wireless5g.get(WirelessField5g.F_AUTHENTICATION.getValue()));
		map.put("f_wep_auth_type", "1");
		
		// The key comes from the 2.4 GHz enum, but it names the same element, so the lookup still
		// reads the 5 GHz value.
		String tmpCipher = wireless5g.get(WirelessField24g.CIPHER_TYPE.getValue());
		if(tmpCipher == null || (!tmpCipher.equals("1") && !tmpCipher.equals("2") && !tmpCipher.equals("3")))
			tmpCipher = "3";
		map.put("f_cipher", tmpCipher);
		
		map.put("f_wep_len", wireless5g.get(WirelessField5g.F_WEP_LEN.getValue()));
		map.put("f_wep_format", "1");
		map.put("f_wep_def_key", wireless5g.get(WirelessField5g.F_WEP_DEF_KEY.getValue()));				
		map.put("f_wep", wireless5g.get(WirelessField5g.F_WEP.getValue()));
		map.put("f_wpa_psk", wireless5g.get(WirelessField5g.F_WPS_PSK.getValue()));
		
		String tmpWpaPskType = wireless5g.get(WirelessField5g.F_WPA_PSK_TYPE.getValue());
		if(tmpWpaPskType == null || !tmpWpaPskType.equals("1"))
			tmpWpaPskType = "2";
		map.put("f_wpa_psk_type", tmpWpaPskType);
		map.put("f_radius_ip1", wireless5g.get(WirelessField5g.F_RADIUS_IP1.getValue()));
		map.put("f_radius_port1", wireless5g.get(WirelessField5g.F_RADIUS_PORT1.getValue()));
		map.put("f_radius_secret1", wireless5g.get(WirelessField5g.F_RADIUS_SECRET1.getValue()));		
	}
		
	public String getWireless24gField(WirelessField24g field) {
		return wireless24g.get(field.getValue());
	}

	public String getWireless5gField(WirelessField5g field) {
		return wireless5g.get(field.getValue());
	}
	
	/**
	 * The reminder check runs before the put, so it sees the state before this edit. The flag is
	 * recomputed by a full map comparison: setting a field back to its snapshot value clears the
	 * flag again, and with no snapshot yet the flag becomes true.
	 */
	public void setWireless24gField(WirelessField24g field, String value) {
		remindOnChange();
		wireless24g.put(field.getValue(), value);
		if (!wireless24g.equals(wireless24gBackup))
			wireless24gChanged = true;
		else
			wireless24gChanged = false;
	}
	
	/**
	 * Same reminder check and snapshot comparison as the 2.4 GHz setter.
	 */
	public void setWireless5gField(WirelessField5g field, String value) {
		remindOnChange();
		wireless5g.put(field.getValue(), value);
		if (!wireless5g.equals(wireless5gBackup))
			wireless5gChanged = true;
		else
			wireless5gChanged = false;
	}

	public boolean isWireless24gChanged() {
		return wireless24gChanged;
	}
	
	public boolean isWireless5gChanged() {
		return wireless5gChanged;
	}
	
	/**
	 * Blanks every slot first so rows from an earlier, longer list do not survive, then fills
	 * slots in document order.
	 */
	public boolean loadDhcpClients(String xml) {
		int dhcpClientFieldsLength = DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal() * 253;
		for(int i = 0; i < dhcpClientFieldsLength; i++)
			dhcpClientFields[i] = "";

		return parseFields(xml, DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal() * 253, dhcpClientFields);
	}

	/**
	 * Steps over row starts six slots at a time and stops at the first row whose first slot is the
	 * blank string. With two filled rows, i stops at 12 and the result is 2.
	 */
	public int getDhcpClientCount() {
		int i = 0;
		int dhcpClientFieldsLength = DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal() * 253;
		while ((i < dhcpClientFieldsLength) && (dhcpClientFields[i] != ""))
			i += DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal();
		return i / DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal();
	}
	
	/**
	 * No bounds check against the client count, so an index past the loaded rows returns a blank
	 * or placeholder slot.
	 */
	public String getDhcpClientField(DhcpClientField field, int index) {
		return dhcpClientFields[(DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal() * index) + field.ordinal()];
	}

	public boolean loadMacFilter(String xml) {
		return parseMacFilterXml(xml);
	}

	/**
	 * The mode is always sent as 2 and every entry gets the Always schedule. Colons are stripped
	 * from each address, so aa:bb:cc is sent as aabbcc.
	 */
	public void fillMacFilterMap(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");
		map.put("macFltMode", "2");
		for (int i = 0; i < getMacFilterCount(); i++) {
			String enable_key = "entry_enable_" + Integer.toString(i);
			String mac_key = "mac_" + Integer.toString(i);
			String name_key = "mac_hostname_" + Integer.toString(i);
			String time_slot = "sched_name_" + Integer.toString(i);
			String mac = macFilter.addrs.elementAt(i).replace(":", "");
			map.put(enable_key, macFilter.enables.elementAt(i));
			map.put(mac_key, mac);
			map.put(name_key, macFilter.hostnames.elementAt(i));
			map.put(time_slot, "Always");
		}
	}
	
	public int getMacFilterCount() {
		return macFilter.addrs.size();
	}

	/**
	 * Matches the row capacity of the DHCP table that addDhcpReservation writes into.
	 */
	public int getMaxMacFilterCount() {
		return 253;
	}

	public String getMacFilterMode() {
		return macFilter.mode;
	}

	public String getMacFilterAddr(int index) {
		return macFilter.addrs.elementAt(index);
	}

	public String getMacFilterHostname(int index) {
		return macFilter.hostnames.elementAt(index);
	}

	/**
	 * Any index at or past the end appends, so with three entries an index of 7 puts the new entry
	 * at index 3.
	 */
	public void setMacFilterEntry(int index, String addr, String hostname, String enable) {
		if ((index >= macFilter.addrs.size())) {
			macFilter.addrs.add(addr);
			macFilter.hostnames.add(hostname);
			macFilter.enables.add(enable);
		}
		else {
			macFilter.addrs.set(index, addr);
			macFilter.hostnames.set(index, hostname);
			macFilter.enables.set(index, enable);
		}
		if (!macFilter.equals(macFilterBackup))
			this.macFilterChanged = true;
		else
			this.macFilterChanged = false;
	}
	
	/**
	 * Appends to all three vectors and recomputes the flag against the snapshot; unlike the field
	 * setters it does not call remindOnChange.
	 */
	public void addMacFilterEntry(String addr, String hostname, String enable) {
		macFilter.addrs.add(addr);
		macFilter.hostnames.add(hostname);
		macFilter.enables.add(enable);
		
		if (!macFilter.equals(macFilterBackup))
			this.macFilterChanged = true;
		else
			this.macFilterChanged = false;
	}

	/**
	 * The reservation is added first because it reads the address and hostname at this index,
	 * which are gone after the removes.
	 */
	public void removeMacFilterEntry(int index) {
		addDhcpReservation(index);
		
		macFilter.addrs.remove(index);
		macFilter.hostnames.remove(index);
		macFilter.enables.remove(index);
		
		if (!macFilter.equals(macFilterBackup))
			this.macFilterChanged = true;
		else
			this.macFilterChanged = false;
	}

	/**
	 * Writes a placeholder row for the MAC at the next free row, found through getDhcpClientCount,
	 * unless the MAC is already in the DHCP table or listed as unwelcome. The six writes cover the
	 * six slots of one row, IP first.
	 */
	public void addDhcpReservation(int index) {
		String mac = macFilter.addrs.get(index);
		String hostname = macFilter.hostnames.get(index);
		if(!containsDhcpMac(mac) && !isUnwelcomeEvent(mac)) {
			int size = DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal() * getDhcpClientCount();
			this.dhcpClientFields[size] = "-  .  -  .  -  .  -";
			this.dhcpClientFields[size + 1] = mac;
			this.dhcpClientFields[size + 2] = hostname;
			this.dhcpClientFields[size + 3] = "temp";
			this.dhcpClientFields[size + 4] = "temp";
			this.dhcpClientFields[size + 5] = "temp";
		}
	}
	
	/**
	 * Checks slot 1 of every six-slot row, the MAC field, ignoring case; blank or null slots never
	 * match.
	 */
	private boolean containsDhcpMac(String mac) {
		int length = this.dhcpClientFields.length;
		boolean result = false;
		for(int i = 1; i < length; i += 6) {
			if (mac.equalsIgnoreCase(this.dhcpClientFields[i])) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Reads the unwelcome list through the singleton, which is this same object once getInstance
	 * has created it.
	 */
	private boolean isUnwelcomeEvent(String mac){
		boolean result = false;
		int count = RouterSettings.getInstance().getEventHistoryCount();
		for(int i = 0; i < count; i++){
			if (mac.equalsIgnoreCase(RouterSettings.getInstance().getEventHistoryEntry(i))) {
				result = true;
				break;
			}
		}
		return  result;
	}

	public boolean isMacFilterChanged() {
		return macFilterChanged;
	}

	public boolean loadWlanAcl(String xml) {
		return parseWlanAclXml(xml);
	}

	/**
	 * The mode is always sent as 1, and each entry sends its address both as is and without
	 * colons. Slots from the count up to 24 are sent disabled and blank, so all 25 positions are
	 * written.
	 */
	public void fillWlanAclMap(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");
		map.put("macFltMode", "1");		
		for (int i = 0; i < getWlanAclCount(); i++) {
			String enable_key = "entry_enable_" + Integer.toString(i);
			String name_key = "mac_addr_" + Integer.toString(i);
			String mac_key = "mac_" + Integer.toString(i);
			map.put(enable_key, wlanAcl.enables.elementAt(i));
			map.put(name_key, wlanAcl.addrs.elementAt(i));
			map.put(mac_key, wlanAcl.addrs.elementAt(i).replace(":", ""));
		}

		for (int i = getWlanAclCount(); i < 25; i++) {
			String enable_key = "entry_enable_" + Integer.toString(i);
			String name_key = "mac_addr_" + Integer.toString(i);
			String mac_key = "mac_" + Integer.toString(i);
			map.put(enable_key, "0");
			map.put(name_key, "");
			map.put(mac_key, "");
		}
	}
	
	public int getWlanAclCount() {
		return wlanAcl.addrs.size();
	}

	public int getMaxWlanAclCount() {
		return 25;
	}

	public String getWlanAclAddr(int index) {
		return wlanAcl.addrs.elementAt(index);
	}

	/**
	 * Same append-or-replace rule as setMacFilterEntry; hostnames is left as it is.
	 */
	public void setWlanAclEntry(int index, String addr, String enable) {
		if (index >= wlanAcl.addrs.size()) {
			wlanAcl.addrs.add(addr);
			wlanAcl.enables.add(enable);
		} else {
			wlanAcl.addrs.set(index, addr);
			wlanAcl.enables.set(index, enable);			
		}
		if (!wlanAcl.equals(wlanAclBackup))
			this.wlanAclChanged = true;
		else
			this.wlanAclChanged = false;
	}

	public void removeWlanAclEntry(int index) {
		wlanAcl.addrs.remove(index);
		wlanAcl.enables.remove(index);
		if (!wlanAcl.equals(wlanAclBackup))
			wlanAclChanged = true;
		else
			wlanAclChanged = false;
	}

	public boolean isWlanAclChanged() {
		return wlanAclChanged;
	}

	public boolean loadAdmin(String xml) {
		adminChanged = false;
		return parseFields(xml, AdminField.ADMIN_FIELDS_COUNT.ordinal(), adminFields);
	}

	public void fillAdminMap(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");
		map.put("config.web_server_allow_wan_http", adminFields[AdminField.WEB_SERVER_ALLOW_WAN_HTTP.ordinal()]);
		map.put("config.web_server_wan_port_http", adminFields[AdminField.WEB_SERVER_WAN_PORT_HTTP.ordinal()]);
	}

	public String getAdminField(AdminField field) {
		return adminFields[field.ordinal()];
	}

	/**
	 * The reminder check happens before the write; the flag then comes from comparing with the
	 * snapshot through sameAdminFields.
	 */
	public void setAdminField(AdminField field, String value) {
		remindOnChange();
		adminFields[field.ordinal()] = value;
		if (!sameAdminFields(adminFields,adminBackup))
			adminChanged = true;
		else
			adminChanged = false;
	}
		
	/**
	 * Walks both arrays in order and returns false at the first difference. If the first field,
	 * the WAN HTTP switch, is false in both, the rest is ignored, so [false, 8080] and [false, 80]
	 * count as the same. Nulls or differing lengths give false.
	 */
	public boolean sameAdminFields(String[] array1, String[] array2) {
		boolean result = false;

		if ((array1 != null) && (array2 != null) && (array1.length == array2.length)) {
			int length = array1.length;
			for (int i = 0; i < length; i++) {
				if (!array1[i].equals(array2[i]))
					return false;
				else if ((i == 0) && (array1[i].equals("false")))
					return true;
			}
			result = true;
		}

		return result;
	}
	
	public boolean isAdminChanged() {
		return adminChanged;
	}

	/**
	 * Counts the leading slots that are not the blank string and divides by the six fields per
	 * row, so 12 filled slots give 2 rules.
	 */
	public int getPortForwardingCount() {
		int i = 0;
		int portForwardingFieldsLength = PortForwardingField.PORTFORWARDING_FIELDS_COUNT.ordinal() * 24;
		while ((i < portForwardingFieldsLength) && (portForwardingFields[i] != ""))
			i++;
		return i / PortForwardingField.PORTFORWARDING_FIELDS_COUNT.ordinal();
	}

	/**
	 * Port values are split on a dash into start and end, so 80-90 sends public_port 80 and
	 * public_port_to 90; a value without a dash has no second part, and reading it throws. The
	 * index key is overwritten on each pass and ends as the rule count.
	 */
	public void fillPortForwardingMap(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");
		for(int i = 0; i < getPortForwardingCount(); i++) {
			
			String enabled_key = "enabled_" + Integer.toString(i);
			String used_key = "used_" + Integer.toString(i);
			String name_key = "name_" + Integer.toString(i);
			String public_port_key = "public_port_" + Integer.toString(i);
			String public_port_to_key = "public_port_to_" + Integer.toString(i);
			String time_slot = "sched_name_" + Integer.toString(i);
			String ip_key = "ip_" + Integer.toString(i);
			String private_port_key = "private_port_" + Integer.toString(i);
			String hidden_private_port_to_key = "hidden_private_port_to_" + Integer.toString(i);
			String protocal_key = "protocal_" + Integer.toString(i);
			
			String[] wan_port = getPortForwardingField(PortForwardingField.WAN_PORT, i).split("-");
			String[] lan_port = getPortForwardingField(PortForwardingField.LAN_PORT, i).split("-");			

			map.put("index", Integer.toString(i+1));
			map.put(enabled_key, getPortForwardingField(PortForwardingField.ON_OFF, i));
			map.put(used_key, "1");
			map.put(name_key, getPortForwardingField(PortForwardingField.NAME, i));
			map.put(public_port_key, wan_port[0]);
			map.put(public_port_to_key, wan_port[1]);
			map.put(time_slot, "Always");
			map.put(ip_key, getPortForwardingField(PortForwardingField.IP, i));
			map.put(private_port_key, lan_port[0]);
			map.put(hidden_private_port_to_key, lan_port[1]);			
			map.put(protocal_key, getPortForwardingField(PortForwardingField.PROTOCOL, i));
		}
	}

	public String getPortForwardingField(PortForwardingField field, int index) {
		return portForwardingFields[(PortForwardingField.PORTFORWARDING_FIELDS_COUNT.ordinal() * index) + field.ordinal()];
	}

	public boolean isDnsQueryChanged() {
		return dnsQueryChanged;
	}

	public boolean loadEmail(String xml) {
		emailChanged = false;
		return parseFields(xml, EmailField.EMAIL_FIELDS_COUNT.ordinal(), emailFields);
	}

	/**
	 * Sends the stored settings with the email action off and the stored SMTP auth value; the
	 * three log option keys are always true.
	 */
	public void fillEmailMapDisabled(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");
		map.put("config.log_to_syslog", emailFields[EmailField.CONFIG_LOG_TO_SYSLOG.ordinal()]);
		map.put("config.log_syslog_addr", emailFields[EmailField.CONFIG_LOG_SYSLOG_ADDR.ordinal()]);
		map.put("log_opt_system", "true");		
		map.put("log_opt_dropPackets", "true");		
		map.put("log_opt_SysActivity", "true");
		
		map.put("config.smtp_email_addr", emailFields[EmailField.SMTP_EMAIL_ADDR.ordinal()]);
		map.put("config.smtp_email_subject", emailFields[EmailField.SMTP_EMAIL_SUBJECT.ordinal()]);
		map.put("config.smtp_email_from_email_addr", emailFields[EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR.ordinal()]);
		map.put("config.smtp_email_server_addr", emailFields[EmailField.SMTP_EMAIL_SERVER_ADDR.ordinal()]);
		map.put("config.smtp_email_acc_name", emailFields[EmailField.SMTP_EMAIL_ACC_NAME.ordinal()]);
		map.put("config.smtp_email_pass", emailFields[EmailField.SMTP_EMAIL_PASS.ordinal()]);		
		map.put("config.smtp_email_action", "false");
		map.put("config.smtp_email_port", emailFields[EmailField.SMTP_EMAIL_PORT.ordinal()]);
		map.put("config.smtp_email_secret", emailFields[EmailField.SMTP_EMAIL_SECRET.ordinal()]);
		map.put("config.smtp_email_enable_smtp_auth", emailFields[EmailField.SMTP_EMAIL_ENABLE_SMTP_AUTH.ordinal()]);
	}

	/**
	 * Same keys as the disabled form, but with the action on and SMTP auth forced to true.
	 */
	public void fillEmailMapEnabled(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");
		map.put("config.log_to_syslog", emailFields[EmailField.CONFIG_LOG_TO_SYSLOG.ordinal()]);
		map.put("config.log_syslog_addr", emailFields[EmailField.CONFIG_LOG_SYSLOG_ADDR.ordinal()]);
		map.put("log_opt_system", "true");		
		map.put("log_opt_dropPackets", "true");		
		map.put("log_opt_SysActivity", "true");
		map.put("config.smtp_email_addr", emailFields[EmailField.SMTP_EMAIL_ADDR.ordinal()]);
		map.put("config.smtp_email_subject", emailFields[EmailField.SMTP_EMAIL_SUBJECT.ordinal()]);
		map.put("config.smtp_email_from_email_addr", emailFields[EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR.ordinal()]);
		map.put("config.smtp_email_server_addr", emailFields[EmailField.SMTP_EMAIL_SERVER_ADDR.ordinal()]);
		map.put("config.smtp_email_acc_name", emailFields[EmailField.SMTP_EMAIL_ACC_NAME.ordinal()]);
		map.put("config.smtp_email_pass", emailFields[EmailField.SMTP_EMAIL_PASS.ordinal()]);		
		map.put("config.smtp_email_action", "true");
		map.put("config.smtp_email_port", emailFields[EmailField.SMTP_EMAIL_PORT.ordinal()]);
		map.put("config.smtp_email_secret", emailFields[EmailField.SMTP_EMAIL_SECRET.ordinal()]);
		map.put("config.smtp_email_enable_smtp_auth", "true");
	}
	
	public String getEmailField(EmailField field) {
		return emailFields[field.ordinal()];
	}

	public void setEmailField(EmailField field, String value) {
		remindOnChange();
		emailFields[field.ordinal()] = value;
		if (!sameEmailFields(emailFields,emailBackup))
			emailChanged = true;
		else
			emailChanged = false;
	}
		
	/**
	 * Compares element by element; nulls or differing lengths give false.
	 */
	public boolean sameEmailFields(String[] array1, String[] array2) {
		boolean result = false;

		if ((array1 != null) && (array2 != null) && (array1.length == array2.length)) {
			int length = array1.length;
			for (int i = 0; i < length; i++) {
				if (!array1[i].equals(array2[i]))
					return false;
			}
			result = true;
		}

		return result;
	}
	
	public boolean isEmailChanged() {
		return emailChanged;
	}
	
	public boolean loadLogOptions(String xml) {
		logOptChanged = false;		
		return parseFields(xml, LogOptField.LOGOPT_FIELDS_COUNT.ordinal(), logOptFields);
	}

	/**
	 * The enable key is derived: it is 1 when any of the three log options is 1, so options 0, 1,
	 * 0 send 1. The stored LOG_ENABLE slot is not sent.
	 */
	public void fillLogOptMap(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");

		if( logOptFields[LogOptField.LOG_USERLOGINFO.ordinal()].equals("1") || 
			logOptFields[LogOptField.LOG_FWUPGRADE.ordinal()].equals("1") ||
			logOptFields[LogOptField.LOG_WIRELESSWARN.ordinal()].equals("1") )
			map.put("config.log_enable", "1");
		else
			map.put("config.log_enable", "0");

		map.put("config.log_userloginfo", logOptFields[LogOptField.LOG_USERLOGINFO.ordinal()]);
		map.put("config.log_fwupgrade", logOptFields[LogOptField.LOG_FWUPGRADE.ordinal()]);
		map.put("config.log_wirelesswarn", logOptFields[LogOptField.LOG_WIRELESSWARN.ordinal()]);
	}
	
	public String getLogOptField(LogOptField field) {
		return logOptFields[field.ordinal()];
	}

	public void setLogOptField(LogOptField field, String value) {
		remindOnChange();
		logOptFields[field.ordinal()] = value;
		if (!sameLogOptFields(logOptFields,logOptBackup))
			logOptChanged = true;
		else
			logOptChanged = false;
	}
	
	/**
	 * A blank string on either side counts as 0, so a never-set option and an explicit 0 compare
	 * equal.
	 */
	public boolean sameLogOptFields(String[] array1, String[] array2) {
		boolean result = false;

		if ((array1 != null) && (array2 != null) && (array1.length == array2.length)) {
			int length = array1.length;
			for (int i = 0; i < length; i++) {
				String aryStr1 = array1[i];
				String aryStr2 = array2[i];
				
				if(array1[i] == ""){aryStr1 = "0";}
				if(array2[i] == ""){aryStr2 = "0";}
				if (!aryStr1.equals(aryStr2))
					return false;
			}
			result = true;
		}

		return result;
	}
	
	public boolean isLogOptChanged() {
		return logOptChanged;
	}

	public boolean loadDnsQuery(String xml) {
		return parseDnsQueryXml(xml);
	}

	/**
	 * Finds the first entry whose host matches ignoring case, replaces its list with the
	 * de-duplicated one, and returns those addresses. An unknown host or an empty list returns
	 * just the default.
	 */
	public String[] getDnsAddresses(String srcHost, String defaultIp) {
		String[] result = {defaultIp};

		int index = 0;
		while (index < dnsEntries.size() && !dnsEntries.elementAt(index).host.equalsIgnoreCase(srcHost))
			index++;

		if (index < dnsEntries.size()) {
			dnsEntries.elementAt(index).addresses = uniqueEntries(dnsEntries.elementAt(index).addresses);			
			result = (dnsEntries.elementAt(index).addresses.size() != 0) ?
					(dnsEntries.elementAt(index).addresses.toArray(new String[dnsEntries.elementAt(index).addresses.size()])) :
					(result);
		}

		return result;
	}

	/**
	 * For every model ID except one, removes line breaks and escapes ampersands and quotes so raw
	 * text in records does not stop the parser; that one model's XML passes through unchanged.
	 */
	public boolean loadEventHistory(String xml, String modelID){
		Logger.info(logTag, "updateTriggedEventHistory", "config = " + xml);
		if (!modelID.equals("DIR-865L")){
			xml = xml.replaceAll("\r\n", "");
			xml = xml.replaceAll("\n", "");
			xml = xml.replaceAll("\t", "");

			//Escape string for do not parse exception by XML parser
			xml = xml.replace("&", "&amp;");
			xml = xml.replace("'", "&apos;");
			xml = xml.replace("\"", "&quot;");
		}

		return parseEventHistoryXml(xml);
	}
		
	/**
	 * Counts only unwelcome events, which is the list isUnwelcomeEvent walks.
	 */
	public int getEventHistoryCount() {
		return eventHistory.unwelcomeEvents.size();
	}

	public String getEventHistoryEntry(int index) {
		return eventHistory.unwelcomeEvents.elementAt(index);
	}
	
	public void fillRebootMap(HashMap<String, String> map) {
		map.clear();
		map.put("settingsChanged", "1");
		map.put("Sta_type","0");
		map.put("Sta_reboot","1");
	}

	/**
	 * Keeps the first occurrence of each string in input order and stops once 20 are kept, so [a,
	 * b, a, c] yields [a, b, c].
	 */
	private static Vector<String> uniqueEntries(Vector<String> srcEntries) {
		Vector<String> results = new Vector<String>();

		for (int i = 0; i < srcEntries.size(); i++) {
			int j = 0;
			while (j < results.size() && !results.elementAt(j).toString().equals(srcEntries.elementAt(i).toString()))
				j++;

			if (j == results.size())
				results.addElement(srcEntries.elementAt(i).toString());

			if (results.size() >= 20)
				break;
		}

		return results;
	}	

	/**
	 * Fills fields by position: each text event without a newline takes the next slot. Text resets
	 * name, so a closing tag right after text does not take a second slot; <a>x</a><b></b> gives x
	 * and then a blank. Whitespace between tags holds newlines and is skipped. Errors are logged
	 * and the result is always true, keeping the slots filled so far.
	 */
	private boolean parseFields(String xml, int count, String[] fields) {
		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			XmlPullParser p = f.newPullParser();
			p.setInput(new StringReader(xml));
			int e = p.getEventType();
			int i = 0;
			String name = "";
			while ((i <= count) && (e != XmlPullParser.END_DOCUMENT)) {
				if (e == XmlPullParser.TEXT) {
					String text = p.getText();
					if (!text.contains("\n")) {
						fields[i++] = text;
						name = "";
					}
				}
				else if (e == XmlPullParser.START_TAG)
					name = p.getName();
				else if ((e == XmlPullParser.END_TAG) && (name.equals(p.getName()))) {
					// an element without text still takes a slot
					fields[i++] = "";
					name = "";
				}
				e = p.next();
			}
		} catch (XmlPullParserException ex) {
			Logger.error(logTag, "parseXML", ex.getMessage());
		} catch (Exception ex) {
			Logger.error(logTag, "parseXML", ex.getMessage());
		}

		return true;
	}	
	
	/**
	 * When the matching closing tag arrives, stores the element's last seen text under its trimmed
	 * name and clears both. If advancing the parser throws, the current name is stored with a
	 * blank value and the parser is advanced once more. The result is always true.
	 */
	private boolean parseFieldMap(String xml, HashMap<String, String> fields) {
		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			XmlPullParser p = f.newPullParser();
			p.setInput(new StringReader(xml));
			int e = p.getEventType();
			String name = "";
			String value = "";
			while (e != XmlPullParser.END_DOCUMENT) {
				if (e == XmlPullParser.TEXT) {
					value = p.getText();
					if (value == null || "".equals(value)){
						name = "";
					}
				}
				else if (e == XmlPullParser.START_TAG){
					name = p.getName().trim();
				}
				else if ((e == XmlPullParser.END_TAG) && (name.equals(p.getName()))) {
					fields.put(name, value);
					name = "";
					value = "";
				}
				try{
					e = p.next();
				}catch (Exception ex) {
					fields.put(name, "");
					e = p.next();
					Logger.error(logTag, "parseXMLForMap", "---routerSettings---:error-"+ p.getName());
				}
			}
		} catch (XmlPullParserException ex) {
			Logger.error(logTag, "parseXMLForMap", ex.getMessage());
		} catch (Exception ex) {
			Logger.error(logTag, "parseXMLForMap", ex.getMessage());
		}
		
		Logger.info(logTag, "parseXMLForMap", "---routerSettings---:" + fields.keySet().toString());
		
		return true;
	}
	
	/**
	 * Rebuilds dnsEntries from scratch from text records of at least four semicolon-separated
	 * parts. Part 3 is added as an address for host part 2, and hosts that match ignoring case are
	 * merged, so p;q;h;a1 and p;q;H;a2 give one entry h with a1 and a2. Null input returns false;
	 * parse errors are logged and still return true.
	 */
	private boolean parseDnsQueryXml(String xml) {
		if (xml == null)
			return false;
		xml = xml.replace("\r\n", "").replace("\n", "");

		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			XmlPullParser p = f.newPullParser();
			p.setInput(new StringReader(xml));
			int e = p.getEventType();
			String value = "";
			dnsEntries.clear();
			while (e != XmlPullParser.END_DOCUMENT) {
				if (e == XmlPullParser.TEXT) {
					value = p.getText();
					String resultMsg[] = value.split(";");
					if (!value.contains("\n") && !value.equals(" ") && resultMsg != null && resultMsg.length>=4) {
						DnsEntry dnsEntry = new DnsEntry();
						dnsEntry.host = resultMsg[2];
						boolean tempFound = false;
						int i = 0;
						while (i < dnsEntries.size() && !tempFound) {
							if (dnsEntries.elementAt(i).host.equalsIgnoreCase(dnsEntry.host)) 
								tempFound = true;
							else
								i++;
						}

						if (!tempFound) {
							dnsEntry.addresses.add(resultMsg[3]);
							dnsEntries.add(dnsEntry);
						}
						else
							dnsEntries.elementAt(i).addresses.add(resultMsg[3]);
						value = "";
					}
				}
				else if (e == XmlPullParser.START_TAG)
					value = p.getName();
				else if (e == XmlPullParser.END_TAG) {
					if (value.equals(p.getName())) {
						value = "";
					}
				}
				e = p.next();
			}
		} catch (XmlPullParserException ex) {
			Logger.error(logTag, "parseDnsQueryXML", ex.getMessage());
		} catch (Exception ex) {
			Logger.error(logTag, "parseDnsQueryXML", ex.getMessage());
		}

		return true;
	}
	
	/**
	 * Clears all three lists, then files each text record by the start of its fourth
	 * semicolon-separated part into the new, have or unwelcome list, keyed by the third part;
	 * x;y;k;unwelcome adds k to unwelcomeEvents. A record with fewer than four parts throws, which
	 * is logged and returns false with the lists partly filled.
	 */
	private boolean parseEventHistoryXml(String xml){
		boolean result = true;
		
		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			XmlPullParser p = f.newPullParser();
			p.setInput(new StringReader(xml));
			int e = p.getEventType();
			String value = "";
			
			eventHistory.unwelcomeEvents.clear();
			eventHistory.newEvents.clear();
			eventHistory.haveEvents.clear();
				
			while ( e != XmlPullParser.END_DOCUMENT) {
				if ( e == XmlPullParser.TEXT) {
					value = p.getText();
					if ( !value.contains("\n") && !value.equals(" ")) {
						String eventKey = value.split(";")[2];
						if(value.split(";")[3].startsWith("new"))eventHistory.newEvents.add(eventKey);
						else if(value.split(";")[3].startsWith("have"))eventHistory.haveEvents.add(eventKey);
						else if(value.split(";")[3].startsWith("unwelcome"))eventHistory.unwelcomeEvents.add(eventKey);
						
						value = "";
					}
				}
				else if ( e == XmlPullParser.START_TAG)
					value = p.getName();
				else if ( e == XmlPullParser.END_TAG) {
					if ( value.equals(p.getName()) ) {
						value = "";
					}
				}
				e = p.next();
			}
		} catch ( XmlPullParserException ex ) {
			Logger.error(logTag,"parseTriggedEventHistoryXML", ex.getMessage());
			result = false;
		} catch ( Exception ex ) {
			Logger.error(logTag,"parseTriggedEventHistoryXML", ex.getMessage());
			result = false;
		}
		
		return result;
	}

	/**
	 * Clears the entry vectors but not the mode, then records the latest text at each closing
	 * enable, addr or hostname tag. Value is cleared after every closing tag so text does not
	 * carry into the next element. Returns false when parsing fails, with the vectors partly
	 * filled.
	 */
	private boolean parseMacFilterXml(String xml) {
		boolean result = true;
		
		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			XmlPullParser p = f.newPullParser();
			p.setInput(new StringReader(xml));
			int e = p.getEventType();		
			String value = "";
			String name = "";
			// the first <enable> holds the filter mode, later ones belong to entries
			boolean isMode = true;

			macFilter.addrs.clear();
			macFilter.hostnames.clear();
			macFilter.enables.clear();
			while (e != XmlPullParser.END_DOCUMENT) {
				if (e == XmlPullParser.TEXT)
					value = p.getText();
				else if (e == XmlPullParser.END_TAG) {
					name = p.getName();
					if ("enable".equals(name)) {
						if(isMode) {
							macFilter.mode = value;
							isMode = false;							
						} else 
							macFilter.enables.add(value);
					}
					else if ("addr".equals(name)) 
						macFilter.addrs.add(value);
					else if ("hostname".equals(name))
						macFilter.hostnames.add(value);
					value = "";
				}
				e = p.next();
			}
		} catch (XmlPullParserException ex) {
			Logger.error(logTag, "parseMacFilterXML", ex.getMessage());
			result = false;
		} catch (Exception ex) {
			Logger.error(logTag, "parseMacFilterXML", ex.getMessage());
			result = false;
		}

		return result;
	}

	/**
	 * Uses the same closing-tag approach as the MAC filter parser, except that the mode comes from
	 * a mode element and every enable belongs to an entry.
	 */
	private boolean parseWlanAclXml(String xml){
		boolean result = true;

		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			XmlPullParser p = f.newPullParser();
			p.setInput(new StringReader(xml));
			int e = p.getEventType();
			String value = "";
			String name = "";

			wlanAcl.addrs.clear();
			wlanAcl.enables.clear();
			wlanAcl.hostnames.clear();
			while (e != XmlPullParser.END_DOCUMENT) {
				if (e == XmlPullParser.TEXT)
					value = p.getText();
				else if (e == XmlPullParser.END_TAG) {
					name = p.getName();
					if ("mode".equals(name)) 
						wlanAcl.mode = value;
					else if ("addr".equals(name)) 
						wlanAcl.addrs.add(value);
					else if ("hostname".equals(name))
						wlanAcl.hostnames.add(value);
					else if ("enable".equals(name))
						wlanAcl.enables.add(value);
					value = "";
				}
				e = p.next();
			}
		} catch (XmlPullParserException ex) {
			Logger.error(logTag, "parseWlanAclXML", ex.getMessage());
			result = false;
		} catch (Exception ex) {
			Logger.error(logTag, "parseWlanAclXML", ex.getMessage());
			result = false;
		}

		return result;
	}

	/**
	 * Reads the REMIND preference, true when absent, and calls the reminder hook only while no
	 * section is marked changed, so it fires at most once per run of edits.
	 */
	private void remindOnChange() {
		SharedPreferences sp = context.getSharedPreferences("RouterSetting", Context.MODE_PRIVATE);
		if (!hasChanges() && sp.getBoolean("REMIND", true))
			onChangeReminder();
	}

	private void onChangeReminder() {}
}
