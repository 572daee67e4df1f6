package com.dorsatec.kernel.web;

/**
 * Implemented by the server's HTTP sessions: a request (e.g. polling) can take back its access so
 * that it does not keep the session alive.
 */
public interface SessionUndoableAccessTime {

	void undoLastAccessTime();
}
