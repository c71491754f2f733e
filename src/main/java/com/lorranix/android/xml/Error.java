package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An error the server reports: its message and status code.
 */
@Root(name = "error", strict = false)
public class Error {

	@Element(required = false)
	private String errorMessage;

	@Element(required = false)
	private String statusCode;

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getStatusCode() {
		return statusCode;
	}
}
