package org.jboss.security.util;

import java.io.InputStream;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Provides XML parsing and emptiness checks.
 */
public class Util {
	/**
	 * Parses the stream with the JDK's DOM parser. A null stream throws.
	 */
	public static Document parseXml(InputStream is) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}
}
