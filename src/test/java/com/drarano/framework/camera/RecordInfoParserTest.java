/*
 * Parses a record-configuration XML snippet into a RecordInfo with the JDK SAX parser, using
 * RecordInfoParser as the handler. It then checks the query string built from the recording flags,
 * and the day array and hours taken from the schedule items.
 */
package com.drarano.framework.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** Reads a camera's record configuration and turns it into the query the settings screens send back. */
@RunWith(RobolectricTestRunner.class)
public class RecordInfoParserTest {
    /**
     * SAXParser.parse runs the whole document through the handler before it returns, so
     * getRecordConfig is only read once parsing is complete.
     */
    static RecordInfo parse(String xml) throws Exception {
        RecordInfoParser p = new RecordInfoParser();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), p);
        return p.getRecordConfig();
    }

    @Test
    public void recordConfigBecomesQuery() throws Exception {
        RecordInfo r = parse("<root><record><enable>1</enable><recordingType><byMotion>1</byMotion><bySound>0</bySound>"
                + "<continuous>0</continuous></recordingType><schedule><enable>1</enable><profileName>p</profileName>"
                + "<item01>1,08,30,x,18,00</item01><item02>3,09,00,x,17,45</item02></schedule></record></root>");
        assertEquals("byMotion=1&bySound=0&continuous=0&schedule=1&recordEnable=1", r.toQueryString());
        // item01 starts with 1 and item02 with 3, and the expected array has a 1 at exactly
        // indexes 1 and 3.
        assertArrayEquals(new byte[] {0, 1, 0, 1, 0, 0, 0}, r.getDays());
        // The expected 09 and 17 match item02, not item01's 08 and 18.
        assertEquals("09", r.getStartHour());
        assertEquals("17", r.getEndHour());
    }
}
