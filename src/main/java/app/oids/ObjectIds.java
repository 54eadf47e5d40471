/*
 * Holds two object identifiers, built once as interface constants, that differ only in their
 * second-to-last arc.
 */
package app.oids;

import asn1.ObjectIdentifier;

/**
 * Object identifiers under the 0.4.0.127.0.15.1.1 arc.
 */
public interface ObjectIds {
    public static final ObjectIdentifier oidFirst =
            new ObjectIdentifier("0.4.0.127.0.15.1.1.13.0");
    public static final ObjectIdentifier oidSecond =
            new ObjectIdentifier("0.4.0.127.0.15.1.1.14.0");
}
