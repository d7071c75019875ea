/*
 * Names four launch states, None, Launch, Done and Banner, with no attached data.
 */
package com.lanteza.meter;

enum LaunchState {
    None,
    Launch,
    Done,
    Banner
}
