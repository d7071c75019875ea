package com.lanteza.meter;

/**
 * Where the stopwatch page is between coming on screen and leaving it.
 */
enum PageLifecycleState {
    ViewWillAppear,
    ViewDidAppear,
    ViewWillDisappear,
    ViewDidDisappear
}
