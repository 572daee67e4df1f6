package com.dorsatec.kernel;

import java.util.Date;

/**
 * A long running job as it reports its progress.
 */
public interface Task {

	void status(int percentage, String status);

	void success(String status);

	void failure(String status);

	Date getEnd();

	String getId();

	String getStatus();

	boolean isFailed();
}
