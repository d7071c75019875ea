/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package adrequest;

/**
 * Builds the request for an ad.
 */
public class AdRequestFactory {

    /** The request: this stand-in asks for nothing in particular. */
    public Object build() {
        return this;
    }
}
