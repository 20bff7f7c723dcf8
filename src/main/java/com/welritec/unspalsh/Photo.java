/*
 * Gson target for one photo; urls maps quality names to addresses.
 */
package com.welritec.unspalsh;

import java.util.Map;

public class Photo {

	public String id;
	public String color;
	public Map<String, String> urls;
}
