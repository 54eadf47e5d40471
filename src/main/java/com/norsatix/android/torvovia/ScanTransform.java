package com.norsatix.android.torvovia;

/**
 * A configured transform: its source, transformer name, output label, and how a value is
 * converted.
 */
public interface ScanTransform extends ServiceDescriptor {

	/**
	 * @return the transformation source string
	 */
	String getSource();

	/**
	 * @return the name of the transformer to be used.
	 */
	String getFormat();

	/**
	 * @return the label that should be used when presenting the transform output.
	 */
	String getLabel();

	/**
	 * Transforms the passed in value by the rules of the transformer implementation.
	 * @param value - the value to be converted
	 * @return the converted result
	 */
	String transform(String value);

	/**
	 * @return the result of applying the transform without a scanned value.
	 */
	String apply();
}
