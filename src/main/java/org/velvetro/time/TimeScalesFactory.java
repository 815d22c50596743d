/*
 * Lazily builds and caches one UTC scale: a call with nothing cached asks every registered
 * provider for files named UTC-TAI.history, parses each line into a start date and a TAI-UTC
 * offset, and gathers them in a date-sorted map. The first line that does not fit ends the load
 * with an IOException, and a failed load caches nothing, so the next call retries from scratch.
 */
package org.velvetro.time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velvetro.data.DataProvidersManager;

/**
 * Builds the VelveTro time scales from the data files of the {@link DataProvidersManager}.
 */
public class TimeScalesFactory {

    public static final String UTC_TAI_FILENAME = "UTC-TAI.history";

    /**
     * The pattern uses uuuu rather than yyyy so that STRICT resolving needs no era; "1972 Jan 1"
     * parses, while an unknown month abbreviation or an impossible day throws
     * DateTimeParseException.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu MMM d", Locale.ENGLISH)
            .withResolverStyle(ResolverStyle.STRICT);

    // " 1972  Jan.  1 - 1972  Jul.  1  10s": start date, optional end date, TAI-UTC in seconds
    private static final Pattern PERIOD = Pattern.compile(
            "\\s*(\\d{4})\\s+(\\p{Alpha}{3})\\.?\\s+(\\d{1,2})\\s+-(?:\\s+\\d{4}\\s+\\p{Alpha}{3}\\.?\\s+\\d{1,2})?\\s+(\\d+)s\\s*");

    private static UTCScale utc;

    private TimeScalesFactory() {
    }

    /**
     * Returns the UTC scale, loading UTC-TAI.history from the data providers on the first call.
     */
    public static synchronized UTCScale getUTC() throws IOException {
        if (utc == null) {
            // A fresh map is made for each attempt, so entries from a failed attempt are dropped;
            // a later file's offset replaces an earlier one for the same date.
            SortedMap<LocalDate, Integer> offsets = new TreeMap<>();
            DataProvidersManager.getInstance().feed(UTC_TAI_FILENAME, (input, name) -> {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                int lineNumber = 0;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lineNumber++;
                    Matcher matcher = PERIOD.matcher(line);
                    try {
                        if (matcher.matches()) {
                            // For " 1972  Jan.  1 - 1972  Jul.  1  10s" the groups give "1972 Jan
                            // 1" and 10, so 1972-01-01 maps to 10; the optional end date is
                            // matched but never captured.
                            offsets.put(LocalDate.parse(matcher.group(1) + " " + matcher.group(2) + " "
                                    + matcher.group(3), DATE), Integer.valueOf(matcher.group(4)));
                            continue;
                        }
                    } catch (DateTimeParseException e) {
                        // an unknown month or day: reported below with the line
                    }
                    throw new IOException("Unable to parse line " + lineNumber + " of " + name + ": " + line);
                }
            });
            if (offsets.isEmpty()) {
                throw new IOException("No " + UTC_TAI_FILENAME + " data was loaded");
            }
            utc = new UTCScale(offsets);
        }
        return utc;
    }
}
