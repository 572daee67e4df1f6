/*
 * Contract for a setup step that checks a parameter map and then acts on it.
 */
package com.dorsatec.wizards;

import java.util.Map;

public interface Wizard {
  void run(Map map);
  void validate(Map map);
}
