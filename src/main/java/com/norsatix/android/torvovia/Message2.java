/*
 * Adds a title, a status code and a body to a service descriptor.
 */
package com.norsatix.android.torvovia;

public interface Message2 extends ServiceDescriptor {
	String getTitle();
	int getStatusCode();
	String getBody();
}
