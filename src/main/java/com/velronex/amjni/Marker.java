/*
 * Declares an empty interface with no methods or constants.
 */
package com.velronex.amjni;

public interface Marker {
}
