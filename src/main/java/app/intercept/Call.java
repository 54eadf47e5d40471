/*
 * Defines a call that can be executed to yield a Response.
 */
package app.intercept;

public interface Call extends Cloneable {
    Response execute();
}
