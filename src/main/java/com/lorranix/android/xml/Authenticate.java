package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Whether the server holds the session as logged in.
 */
@Root(name = "authenticate", strict = false)
public class Authenticate {

	@Attribute(required = false)
	private boolean authenticated;

	public boolean isAuthenticated() {
		return authenticated;
	}
}
