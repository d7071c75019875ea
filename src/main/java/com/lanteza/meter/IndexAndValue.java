/*
 * Mutable pair of an int index and a double value, both starting at -1.
 */
package com.lanteza.meter;

final class IndexAndValue {
	int index = -1;
	double value = -1.0D;
}
