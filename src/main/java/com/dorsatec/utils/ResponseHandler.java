package com.dorsatec.utils;

/**
 * Callback with a result: O is the result, I the input.
 */
public interface ResponseHandler<O, I> {
	O handle(I input);
}
