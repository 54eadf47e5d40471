/*
 * Runtime-retained annotation carrying an array of alternative names.
 */
package app.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface Aliases {
    
    public abstract String[] names();
}
