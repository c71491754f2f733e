package com.lorranix.android.data;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads what the app keeps from server documents.
 */
public class DataParser {

	/**
	 * A document with a brandingInfo element sets the home brand, with its header image downloaded
	 * from the headerImage URL. Other documents leave it as it is.
	 */
	public void parseBrandingInfo(Document doc) {
		NodeList nodes = doc.getElementsByTagName("brandingInfo");
		if (nodes.getLength() == 0)
			return;
		Map<String, String> fields = new HashMap<String, String>();
		NodeList children = nodes.item(0).getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				fields.put(child.getNodeName(), DataProvider.getNodeValue(child));
		}
		DataProvider.setHomeBrand(new BrandingInformation(new BrandingInformation.BrinfoXml(fields),
				DataProvider.downloadBitmap(fields.get("headerImage"))));
	}
}
