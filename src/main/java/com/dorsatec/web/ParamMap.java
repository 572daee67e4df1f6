package com.dorsatec.web;

import java.util.HashMap;

/**
 * The parameters of the action being run, bound to the thread while it runs.
 */
@SuppressWarnings({"rawtypes", "serial"})
public class ParamMap extends HashMap {
}
