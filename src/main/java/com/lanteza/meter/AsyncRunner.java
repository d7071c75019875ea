package com.lanteza.meter;

/** DelayedTaskQueue under the name that part of the app calls it by. */
final class AsyncRunner extends DelayedTaskQueue {
}
