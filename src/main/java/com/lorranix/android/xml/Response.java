package com.lorranix.android.xml;

import com.lorranix.android.data.RefineOption;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * What the server answers to a request: an error, an email, the login state, listings found, or
 * refine options.
 */
@Root(name = "response", strict = false)
public class Response {

	@Element(required = false)
	private Error error;

	@Element(required = false)
	private Email email;

	@Element(required = false)
	private Authenticate authenticate;

	/** Each listing found, as the one line the server writes for it. */
	@ElementList(name = "listings", entry = "listing", required = false)
	private List<String> listings;

	@ElementList(inline = true, required = false)
	private List<RefineOption> refineOptions;

	private String dataType;

	public Error getError() {
		return error;
	}

	public Email getEmail() {
		return email;
	}

	public Authenticate getAuthenticate() {
		return authenticate;
	}

	public List<String> getListings() {
		return listings;
	}

	public List<RefineOption> getRefineOptions() {
		return refineOptions;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
