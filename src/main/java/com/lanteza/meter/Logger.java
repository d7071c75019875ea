package com.lanteza.meter;

/** ApplicationLog under the name that part of the app calls it by: the same log. */
abstract class Logger extends ApplicationLog {
}
