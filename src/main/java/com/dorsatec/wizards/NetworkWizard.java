package com.dorsatec.wizards;

import java.util.Map;

/**
 * The network step of an appliance's first start (network.wizard=true). Its network.* fields are
 * kept like every other setting (see Properties); this turns the step off so later starts skip it.
 */
public class NetworkWizard {

  public void setup(Map<String, String> input) {
    WizardUtils.setProperty("network.wizard", "false");
    System.setProperty("network.wizard", "false");
  }
}
