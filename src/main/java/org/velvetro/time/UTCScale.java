package org.velvetro.time;

import java.time.LocalDate;
import java.util.SortedMap;

/**
 * The UTC time scale, built from the TAI-UTC offsets in seconds, keyed by the day each starts.
 */
public class UTCScale {

    private final SortedMap<LocalDate, Integer> offsets;

    /**
     * Package-private, so scales are only built inside org.velvetro.time.
     */
    UTCScale(SortedMap<LocalDate, Integer> offsets) {
        this.offsets = offsets;
    }
}
