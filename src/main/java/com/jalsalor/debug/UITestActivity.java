/*
 * Parses a fixed JSON string when the screen is created, reads its "data" member, and walks the
 * resulting array, collecting each element's name and id into parallel arrays and logging them as
 * "name / id". Any JSONException along the way is caught and its stack trace printed, so the
 * activity still shows its layout.
 */
package com.jalsalor.debug;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.drarano.mydlinkbaby.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UITestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_activity);
		
		String data="{\"data\":{\"services\":[{\"devices\":[{\"type\":\"android\",\"mydlink_id\":\"12345678\",\"token\":\"YOUR_PUSH_TOKEN\",\"enabled\":\"0\"}],\"name\":\"mpn\"}]}}";
		
		JSONTokener jsonParser = new JSONTokener(data);
		try {
			JSONObject jo = (JSONObject) jsonParser.nextValue();
			data=jo.getString("data");
			JSONArray array=new JSONArray(data);
			String[] name=new String[array.length()];
			String[] id=new String[array.length()];
			for(int i=0;i<array.length();i++){
				name[i]=array.getJSONObject(i).getString("name");
				id[i]=array.getJSONObject(i).getString("id");
				Log.e("", name[i]+" / "+id[i]);
			}
			Log.e("", "done");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
