package com.dorsatec;

/**
 * How an inbox groups its documents: by primary node or by allocation date.
 */
public enum AllocationGrouping {
	NODE, DATE
}
