/*
 * Holds one brand's parsed fields and header image, and turns colour text into Android colour ints
 * on each call. The nested BrinfoXml keeps the brandingInfo child text by element name. The outer
 * getters look up fixed keys in it and pass the text to Color.parseColor.
 */
package com.lorranix.android.data;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Map;

/**
 * A brand's look: the colours the server sends in its brandingInfo element and the header image.
 */
public class BrandingInformation {

	private final BrinfoXml brinfoXmlObject;

	private final Bitmap headerImage;

	public BrandingInformation(BrinfoXml brinfoXmlObject, Bitmap headerImage) {
		this.brinfoXmlObject = brinfoXmlObject;
		this.headerImage = headerImage;
	}

	public BrinfoXml getBrinfoXmlObject() {
		return brinfoXmlObject;
	}

	public Bitmap getHeaderImage() {
		return headerImage;
	}

	public int getHeaderColor() {
		// Colour text such as "#FF0000" gives opaque red. Text that Color.parseColor cannot read
		// makes it throw IllegalArgumentException.
		return Color.parseColor(brinfoXmlObject.getHeaderColor());
	}

	public int getBackgroundColor() {
		return Color.parseColor(brinfoXmlObject.fields.get("backgroundColor"));
	}

	public int getTextColor() {
		return Color.parseColor(brinfoXmlObject.fields.get("textColor"));
	}

	public int getBackgroundColor2() {
		return Color.parseColor(brinfoXmlObject.fields.get("backgroundColor2"));
	}

	public int getTextColor2() {
		return Color.parseColor(brinfoXmlObject.fields.get("textColor2"));
	}

	/**
	 * The brandingInfo element's child elements by name, as text.
	 */
	public static class BrinfoXml {

		/**
		 * Keyed by element name, for example "headerColor". A name the map lacks makes the getters
		 * below return null.
		 */
		final Map<String, String> fields;

		public BrinfoXml(Map<String, String> fields) {
			this.fields = fields;
		}

		public String getHeaderColor() {
			return fields.get("headerColor");
		}

		public String getHeaderTextColor() {
			return fields.get("headerTextColor");
		}
	}
}
