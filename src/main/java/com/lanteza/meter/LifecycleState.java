/*
 * Three app lifecycle states: active, inactive and background.
 */
package com.lanteza.meter;

enum LifecycleState {
    Active,
    Inactive,
    Background,
}
