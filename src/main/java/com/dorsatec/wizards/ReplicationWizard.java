package com.dorsatec.wizards;

import com.dorsatec.utils.ValidationException;

import java.util.Map;

/**
 * Type Replication: this server replicates the database of db.replication.master. Type
 * Clustering: it joins a cluster on a shared database (cluster.master=true for the node that runs
 * the cluster-wide jobs). The licence is checked when either starts.
 */
public class ReplicationWizard implements Wizard {

  @Override
  public void validate(Map map) {
    Object master = map.get("db.replication.master");
    if ("Replication".equals(map.get("type")) && (master == null || master.toString().trim().isEmpty()))
      throw new ValidationException("No replication master given");
  }

  @Override
  public void run(Map map) {
    if ("Replication".equals(map.get("type")))
      map.put("db.replication.enable", "true");
    else {
      map.put("cluster.enable", "true");
      map.putIfAbsent("cluster.master", "false");
    }
    Map<String, String> properties = Properties.properties(map);
    properties.forEach(System::setProperty);
  }
}
