/*
 * Supplies current and start positions as ExtendedLocation, plus a plain StAX Location.
 */
package xml;

import javax.xml.stream.Location;

public interface LocationSource {

    ExtendedLocation getCurrentLocation();
    ExtendedLocation getStartLocation();

    Location getLocation();
}
