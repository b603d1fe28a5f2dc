/*
 * Orders device entries held as HashMaps by their "modelname" value; compare casts both arguments
 * and passes them to compareByModelName.
 */
package com.drarano.mydlink.litewizard;

import java.util.Comparator;
import java.util.HashMap;

public class DeviceModelComparator implements Comparator
{

	@Override
	public int compare(Object arg0, Object arg1)
	{
		// An argument that is not a HashMap throws ClassCastException here.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> model1 = (HashMap<String, Object>) arg0;
		@SuppressWarnings("unchecked")
		HashMap<String, Object> model2 = (HashMap<String, Object>) arg1;

		return compareByModelName(model1, model2);

	}

	public int compareByModelName(HashMap<String, Object> model1,
			HashMap<String, Object> model2)
	{
		// Maps without a model name sort before those with one. Two such maps count as equal.
		if (model1.containsKey("modelname") || model2.containsKey("modelname"))
		{
			String name1 = (String) model1.get("modelname");
			String name2 = (String) model2.get("modelname");

			if (name1 == null || name2 == null)
				return name1 == null ? (name2 == null ? 0 : -1) : 1;
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
			// letters have lower char values.
			return name1.compareTo(name2);
		}
		else
			return 0;
	}

}
