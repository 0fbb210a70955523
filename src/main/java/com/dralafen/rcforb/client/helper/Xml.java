/*
 * Escapes the five XML special characters for use in element text, and turns null into an empty
 * string. For example, "a<b & c" becomes "a&lt;b &amp; c".
 */
package com.dralafen.rcforb.client.helper;

/**
 * XML special symbols converter
 *
 */
public class Xml {
	/**
	 * Escape special symbols for XML
	 * @param str text source
	 * @return modified string
	 */
	public static String getXMLString(String str) {
		if (str == null) {
			return "";
		}
		// '&' must be replaced first so the other entities stay intact
		str = str.replace("&", "&amp;");
		str = str.replace("<", "&lt;");
		str = str.replace(">", "&gt;");
		str = str.replace("'", "&apos;");
		str = str.replace("\"", "&quot;");
		return str;
	}
}
