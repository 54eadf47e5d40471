/*
 * Marker interface combining Parameterized and Resettable with no members of its own.
 */
package app.crypto.block;

import cipher.Parameterized;
import cipher.Resettable;

public interface BlockParameters extends Parameterized, Resettable {
    
}
