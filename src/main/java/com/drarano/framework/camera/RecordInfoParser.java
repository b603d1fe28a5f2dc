/*
 * Builds a RecordInfo from a recording-configuration XML stream as a SAX handler. startElement
 * records the current tag and sets flags that say whether the next enable text belongs to the
 * record section or the schedule section. characters routes text by that tag into the RecordInfo,
 * and getRecordConfig returns the result once parsing is done.
 */
package com.drarano.framework.camera;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RecordInfoParser extends DefaultHandler {
	/**
	 * Stays null until a record element is seen, so a document without one yields null.
	 */
	private RecordInfo recordInfo = null;
	private String currentTag;
	private boolean inSchedule;;
	private boolean inRecord;

	public RecordInfo getRecordConfig() {
		return this.recordInfo;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
		currentTag = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("record".equals(qName))
		{
			recordInfo = new RecordInfo();
			inRecord = true;
		}
		else if("recordingType".equals(qName))
		{
			inRecord = false;
		}
		else if ("schedule".equals(qName))
		{
			inSchedule = true;
		}
		else if ("profileName".equals(qName))
		{
			inSchedule = false;
		}
		currentTag = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Clearing the tag stops whitespace between elements from being routed to the element just
		// closed.
		currentTag = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String info = new String(ch, start, length);
		if ("enable".equals(this.currentTag))
		{
			// Each flag is cleared after its first enable, so only the first enable in a section
			// is applied; a value other than "1" or "0" leaves the field as it was but still
			// clears the flag.
			if(inRecord)
			{
				if ("1".equals(info))
				{
					recordInfo.setRecordEnable(true);
				} else if ("0".equals(info))
				{
					recordInfo.setRecordEnable(false);
				}
				inRecord = false;
			}
			if (inSchedule)
			{
				if ("1".equals(info))
				{
					recordInfo.setSchedule(true);
				} else if ("0".equals(info))
				{
					recordInfo.setSchedule(false);
				}
				inSchedule = false;
			}
		}
		else if ("item01".equals(this.currentTag) || "item02".equals(this.currentTag) ||"item03".equals(this.currentTag) || 
				"item04".equals(this.currentTag) || "item05".equals(this.currentTag) || "item06".equals(this.currentTag)||
				"item07".equals(this.currentTag))
		{
			// Each item overwrites the times, so the last item's times win while its days add up.
			parseRecordItem(info);
		}
		else if("byMotion".equals(this.currentTag))
		{
			recordInfo.setByMotion(info);
		}
		else if("bySound".equals(this.currentTag))
		{
			recordInfo.setBySound(info);
		}
		else if("continuous".equals(this.currentTag))
		{
			recordInfo.setContinuous(info);
		}
	}

	/**
	 * Expects day, start hour, start minute, an unread field, end hour, end minute:
	 * "2,08,30,x,17,45" enables day 2 from 08:30 to 17:45. With five fields, start hour, end hour
	 * and start minute are already set when obj[5] throws, leaving end minute and day unchanged.
	 */
	private void parseRecordItem(String item)
	{
		if (TextUtils.isEmpty(item))
			return ;
		
		try{
			String[] obj = item.split(",");
			recordInfo.setStartHour(obj[1]);
			recordInfo.setEndHour(obj[4]);
			recordInfo.setStartMinute(obj[2]);
			recordInfo.setEndMinute(obj[5]);
			recordInfo.enableDay(obj[0]);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
