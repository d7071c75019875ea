package com.lanteza.meter;

/** Measurement unit. */
enum MeasureUnit {
	Interval,
	Mile,
	Kilometer,
}
