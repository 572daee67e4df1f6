package com.dorsatec;

/**
 * Which of a user's allocated documents an inbox shows.
 */
public enum AllocationType {
	CURRENT, OUT, UNREAD, QUEUE, DIARIZED
}
