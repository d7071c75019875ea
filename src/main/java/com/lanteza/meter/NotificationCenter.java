package com.lanteza.meter;

/** EventHub under the name that part of the app calls it by: the same topics and listeners. */
abstract class NotificationCenter extends EventHub {
}
