package com.lanteza.meter;

/**
 * Where a built message goes: a notification on this device, an e-mail, a tweet or a
 * MyFitnessPal note.
 */
enum MessageChannel
{
    Notify,
    Email,
    Twitter,
    MyFitnessPalMessage
}
