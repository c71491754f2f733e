/*
 * Maps an email element from the server through Simple XML. Every child element is optional, so
 * one left out keeps its field null, and strict = false lets unknown elements pass. Being
 * Serializable, an instance can travel in Intent extras.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * An email to an agent or office as the server prepares it, with the sender's details when known.
 */
@Root(name = "email", strict = false)
public class Email implements Serializable {

	/**
	 * The fixed serial version keeps serialized instances readable while this class's fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	@Element(required = false)
	private String to;

	@Element(required = false)
	private String cc;

	@Element(required = false)
	private String subject;

	@Element(required = false)
	private String body;

	@Element(required = false)
	private String name;

	@Element(required = false)
	private String phone;

	@Element(required = false)
	private String replyTo;

	@Element(required = false)
	private String trackingParams;

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	/**
	 * This is the only setter. The body can be replaced after parsing, while the other fields keep
	 * what the server sent.
	 */
	public void setBody(String body) {
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getTrackingParams() {
		return trackingParams;
	}
}
