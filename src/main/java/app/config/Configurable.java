/*
 * Interface joining Describable and Identifiable with an accessor that returns a
 * ScannerController.
 */
package app.config;

import serial.Describable;
import serial.Identifiable;

public interface Configurable extends Describable, Identifiable {
    
    public ScannerController getSettings();
}
