package capabilities;

/**
 * The features a trainer reports.
 */
public interface SupportedFeatures {

    boolean hasFeature(FeatureType type);

    boolean hasExtendedFeature(FeatureType type);
}
