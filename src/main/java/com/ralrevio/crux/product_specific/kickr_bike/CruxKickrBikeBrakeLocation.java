package com.ralrevio.crux.product_specific.kickr_bike;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Brake location codes, as the native profile stores them.
 */
public class CruxKickrBikeBrakeLocation {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxKickrBikeBrakeLocationEnum {}
}
