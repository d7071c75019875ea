/*
 * Empty abstract base class that declares no members, state or behavior.
 */
package com.lanteza.meter;

public abstract class AbstractBaseModel {
}
