/*
 * Abstract base with only a package-private no-argument constructor and no members.
 */
package com.lanteza.meter;

abstract class AbstractMarker {

    AbstractMarker() {
    }
}
