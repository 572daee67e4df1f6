package com.dorsatec.monitoring;

/**
 * The outcome of a health report: whether any check was bad, and the report as html.
 */
public class HealthState {

  public final boolean bad;
  public final String html;

  public HealthState(boolean bad, String html) {
    this.bad = bad;
    this.html = html;
  }
}
