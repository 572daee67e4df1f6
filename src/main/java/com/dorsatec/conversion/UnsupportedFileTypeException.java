package com.dorsatec.conversion;

/**
 * A conversion of a type, or into a format, that this engine has no converter for.
 */
public class UnsupportedFileTypeException extends ConversionException {
	public UnsupportedFileTypeException(String message) {
		super(message);
	}
}
