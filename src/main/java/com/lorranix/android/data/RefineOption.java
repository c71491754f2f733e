package com.lorranix.android.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One refine option of the advanced search (country, state or city): its type, the search
 * parameter it sets, and its key/value choices in the server's order.
 */
@Root(name = "refineOption", strict = false)
public class RefineOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/** COUNTRY, STATE or CITY. */
	@Attribute
	public String type;

	@Attribute
	private String name;

	@ElementMap(entry = "option", key = "key", attribute = true, inline = true, required = false)
	private LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();

	public String getName() {
		return name;
	}

	/** The key of the first choice showing this value, or null. */
	public String getKeyByVal(String value) {
		for (Map.Entry<String, String> entry : options.entrySet()) {
			if (entry.getValue().equals(value))
				return entry.getKey();
		}
		return null;
	}

	public void delete(String key) {
		options.remove(key);
	}

	public ArrayList<String> getValues() {
		return new ArrayList<String>(options.values());
	}

	public String getValue(int i) {
		return getValues().get(i);
	}

	public String getKey(int i) {
		return new ArrayList<String>(options.keySet()).get(i);
	}
}
