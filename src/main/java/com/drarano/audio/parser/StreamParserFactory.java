/*
 * Maps a numeric parser type to a new parser: 4099 gives WavParser, 4097 UlawParser, 4096
 * PcmParser, and any other value returns null.
 */
package com.drarano.audio.parser;

import android.util.Log;

public class StreamParserFactory
{
	public static StreamParser create(int formatParserType)
	{
        StreamParser parser= null;
		Log.i("StreamParserFactory", "parserType = "+formatParserType);
		switch(formatParserType)
		{
            case 4099:
                parser= new WavParser();
                break;
            case 4097:
            	parser= new UlawParser();
            	break;
            case 4096:
            	parser= new PcmParser();
            	break;
		}
		return parser;
	}
}
