/*
 * Exposes setup wizards as a JAX-RS resource under "wizard". Posting to a wizard name loads that
 * wizard class by reflection for an authenticated admin and validates the input before running it.
 * Posting to the bare path performs first-time system setup. That path is refused once an
 * AutoUpdater service exists. Otherwise every validate call comes before the first run call:
 * database seeding, restore, replication or caching chosen by "type", then backup chosen by
 * "backup-type". Afterwards it rewrites startup properties and either restarts fully or
 * re-registers services and web components in place. The GET endpoint returns default directory
 * paths and a database value for the wizard form.
 */
package com.dorsatec.wizards;

import com.dorsatec.AutoUpdater;
import com.dorsatec.Startup;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.web.JettyWebServer;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.security.sso.AuthResult;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.AuthenticationFilter;
import com.dorsatec.web.WebAppServlet;

import java.util.Map;

import javax.sql.DataSource;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Path("wizard")
public class WizardManager {
  private static Logger log = LoggerFactory.getLogger(WizardManager.class);

  @POST
  @Path("{wizard}")
  public void postSingle(@PathParam("wizard") String name, Map<String, String> input) {
    // A null user is rejected before the admin permission check and before any wizard class is
    // loaded.
    AuthResult auth = AuthenticationFilter.authenticate();

    if (auth.getUser() == null)
      throw new AccessDeniedException();

    if (!Kernel.get(SecurityService.class).has(auth.getUser(), Global.INSTANCE, Permission.ADMIN))
      throw new AccessDeniedException(Global.INSTANCE, Permission.ADMIN);

    // The class name is the package plus the path segment, so "Foo" loads
    // com.dorsatec.wizards.Foo.
    Wizard wizard = Reflection.create(Wizard.class, "com.dorsatec.wizards." + name);

    wizard.validate(input);
    wizard.run(input);
  }

  @POST
  public void post(Map<String, String> input) {
    // Database seeding is skipped only for type "Caching"; a missing type still seeds.
    boolean wantsDb = !"Caching".equals(input.get("type"));

    // An existing AutoUpdater marks the system as configured, so setup runs only once per running
    // system.
    if (Kernel.safeGet(AutoUpdater.class) != null)
      throw new AccessDeniedException("System already configured");

    // Phase 1: VALIDATE
    if (wantsDb)
      new DatabaseSeed().validate(input);
    
    // At most one of these branches applies; an unknown or missing type validates none of them.
    if ("S3".equals(input.get("type")))
      new RestoreFromCloud().validate(input);
    else if ("SMB".equals(input.get("type")))
      new RestoreFromLocal().validate(input);
    else if ("Replication".equals(input.get("type")) || "Clustering".equals(input.get("type")))
      new ReplicationWizard().validate(input);
    else if ("Caching".equals(input.get("type")))
      new CachingWizard().validate(input);

    if ("S3".equals(input.get("backup-type")))
      new BackupToCloud().validate(input);
    else if ("SMB".equals(input.get("backup-type")))
      new BackupToLocal().validate(input);

    // This is the last validate call, so every check has run before the first setup step below.
    new Properties().validate(input);

    // Phase 1: SETUP
    if (wantsDb)
      new DatabaseSeed().run(input);
    // `runtime` is applied right after seeding, and `run` is called on a new Properties instance
    // only after the startup lines are replaced further down.
    new Properties().runtime(input);

    if ("S3".equals(input.get("type")))
      new RestoreFromCloud().run(input);
    else if ("SMB".equals(input.get("type")))
      new RestoreFromLocal().run(input);
    else if ("Replication".equals(input.get("type")) || "Clustering".equals(input.get("type")))
      new ReplicationWizard().run(input);
    else if ("Caching".equals(input.get("type")))
      new CachingWizard().run(input);

    if ("S3".equals(input.get("backup-type")))
      new BackupToCloud().run(input);
    else if ("SMB".equals(input.get("backup-type")))
      new BackupToLocal().run(input);

    // Network setup runs only when the network.wizard property is true; it defaults to false.
    if (Utils.prop(false, "network.wizard"))
      new NetworkWizard().setup(input);

    // The database is enabled only after the restore and backup steps have run.
    WizardUtils.enableDB();

    // Only the exact string "true" triggers the rename.
    if ("true".equals(input.get("restore.renameServer"))) {
      log.info("Renaming server");
      SQLUtils.execute(Kernel.get(DataSource.class), "UPDATE server_node SET hostname = '" + Utils.hostname() + "'");
    }

    // Phase 2
    WizardUtils.replaceProperty("startup.roles=web,messaging,core", "");
    WizardUtils.replaceProperty("web.login.page=/web/webapps/wizard.html", "");

    new Properties().run(input);

    // "FULL" restarts the whole process; any other value applies the changes in the running
    // process.
    if ("FULL".equals(input.get("restart-type")))
      Startup._restart();
    else {
      // Caching registers only the roles from the startup.roles system property and no
      // AutoUpdater.
      if ("Caching".equals(input.get("type")))
        Kernel.container().registerRoles(System.getProperty("startup.roles"));
      else {
        // Registering and fetching AutoUpdater also makes later setup posts fail the configured
        // check above.
        Kernel.container().registerService(AutoUpdater.class);
        Kernel.get(AutoUpdater.class);
        Kernel.container().registerRoles("*");
      }

      // The login page is switched, filters re-registered and the web app redeployed so the new
      // setup takes effect without a restart.
      Kernel.get(PropertyMappingService.class).propertyChanged("web.login.page", "/web/webapps/login.html");
      Kernel.get(JettyWebServer.class).registerFilters();
      Kernel.get(WebAppServlet.class).redeploy();
    }
  }

  @GET
  @Produces("application/json")
  @Path("properties")
  public Map getProperties() {
    // Windows gets C:\Data paths and other systems /opt/Data. The database value is built by
    // Utils.isEmpty from the db.database system property, "network" and the network.wizard
    // property.
    return Utils.toMap(new Object[] {
        "data_dir", Utils.isWindows() ? "C:\\Data\\PT_Repo" : "/opt/Data/PT_Repo",
        "index_dir", Utils.isWindows() ? "C:\\Data\\PT_Index" : "/opt/Data/PT_Index",
        "database", Utils.isEmpty(System.getProperty("db.database"), "network", Utils.prop("false", "network.wizard")) });
  }

}
