package com.lanteza.meter;

/**
 * Base of the keys that name a place in the app, such as a stopwatch page (PageKey).
 */
abstract class BaseKey {
}
