package com.lanteza.meter;

/** LanguageManager under the name that part of the app calls it by: the same statics. */
abstract class LanguageUtil extends LanguageManager {
}
