package com.lanteza.meter;

/** Status icon for the "more" item. */
final class StatusIconMore extends StatusItem
{
    /**
     * Fixed icon name for the "more" status item.
     */
    @Override
    String getIconName()
    {
        return "status_icon_more";
    }
}
