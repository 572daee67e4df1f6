package com.dorsatec.wizards;

import com.dorsatec.utils.ValidationException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A caching server has no database of its own: it runs only the roles of startup.roles, which must
 * include web and none of the database roles.
 */
public class CachingWizard implements Wizard {

  private static List<String> roles(Map map) {
    Object roles = map.get("startup.roles");
    return roles == null ? Arrays.asList() : Arrays.asList(roles.toString().trim().split("\\s*,\\s*"));
  }

  @Override
  public void validate(Map map) {
    List<String> roles = roles(map);
    if (!roles.contains("web") || roles.contains("*") || roles.contains("db") || roles.contains("papertrail"))
      throw new ValidationException("A caching server runs web and no database roles: " + map.get("startup.roles"));
  }

  @Override
  public void run(Map map) {
    System.setProperty("startup.roles", String.join(",", roles(map)));
  }
}
