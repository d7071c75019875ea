/*
 * Copies every attribute of a SAX Attributes object into five parallel arrays when constructed, so
 * the names, types, URIs and values can still be read after the parser's callback returns; only
 * the qualified names and the values are read back, by index.
 */
package com.lanteza.meter;

import org.xml.sax.Attributes;

/** SAX attributes values. */
final class AttributesSnapshot {
	private final int length;
	private final String[] localNames;
	private final String[] qNames;
	private final String[] types;
	private final String[] uris;
	private final String[] values;

	/* getters/setters */
	int getLength() {
		return length;
	}

	String getQName(int index) {
		return qNames[index];
	}

	String getValue(int index) {
		return values[index];
	}

	/* constructor */
	AttributesSnapshot(Attributes attributes) {
		// All five arrays get this one length, so an index valid for one is valid for all;
		// getQName and getValue throw for any index outside 0 to length - 1.
		this.length = attributes.getLength();
		localNames = new String[this.length];
		qNames = new String[this.length];
		types = new String[this.length];
		uris = new String[this.length];
		values = new String[this.length];
		for (int index = 0; index < this.length; index++) {
			localNames[index] = attributes.getLocalName(index);
			qNames[index] = attributes.getQName(index);
			types[index] = attributes.getType(index);
			uris[index] = attributes.getURI(index);
			values[index] = attributes.getValue(index);
		}
	}
}
