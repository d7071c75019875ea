package app.crux.util;

import com.ralrevio.crux.data_types.CruxBikeRadarTarget;

import java.util.ArrayList;

/**
 * The radar targets in view, in the order the radar reports them.
 */
public class TargetList extends ArrayList<CruxBikeRadarTarget> {

    public boolean isNotEmpty() {
        return !isEmpty();
    }
}
