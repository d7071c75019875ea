package com.lanteza.meter;

/** AppUtils under the name that part of the app calls it by: the same statics. */
abstract class Utils extends AppUtils {
}
