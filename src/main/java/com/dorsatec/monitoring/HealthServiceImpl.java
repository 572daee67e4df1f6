/*
 * Serves an HTML health table over GET and sends a periodic summary of the same checks to a
 * configured URL. start fills the shared check list, and other services can append to it through
 * addHealthCheck. Both the page and the report run every check on each call, skip checks that
 * return null, and can narrow the set with comma-separated name fragments. The page answers 500
 * when any shown check is BAD, and the report reduces all states to good, degraded or bad.
 */
package com.dorsatec.monitoring;

import com.dorsatec.Version;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManagerImpl;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.monitoring.ClassloaderHealthCheck;
import com.dorsatec.kernel.monitoring.DiskspaceHealthCheck;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.monitoring.HealthService;
import com.dorsatec.kernel.monitoring.MemoryHealthCheck;
import com.dorsatec.kernel.monitoring.StaticCheck;
import com.dorsatec.kernel.monitoring.UptimeCheck;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.license.LicenseService;
import com.dorsatec.utils.StopWatch;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.Vmstat;
import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.http.HttpUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Service
@Path("health")
@AutoStart(role = "core")
public class HealthServiceImpl implements HealthService {

  /**
   * CopyOnWriteArrayList lets addHealthCheck run while a page or report is iterating; each loop
   * works on a snapshot.
   */
  public List<HealthCheck> checks = new CopyOnWriteArrayList<>();

  @Property("health.password")
  private String password = "";

  @Property("health.report.url")
  private String reportUrl;
  @Property("health.report.checks")
  private String reportChecks;

  @Start
  public void start() {
    DbManagerImpl db = Kernel.safeGet(DbManagerImpl.class);
    checks.add(StaticCheck.check("Version", ()->Version.version));
    checks.add(new UptimeCheck());
    // The database check is added only when a DbManagerImpl is available.
    if(db!=null) checks.add(db.getHealthCheck());
    checks.add(new MemoryHealthCheck());
    // The degraded thresholds come from work.space.degraded and temp.space.degraded and default to
    // 1024.
    checks.add(new DiskspaceHealthCheck("Working_Space", Utils.workingDir()).degradedThreshold(Utils.prop(1024, "work.space.degraded")));
    checks.add(new DiskspaceHealthCheck("Temp_Space", System.getProperty("java.io.tmpdir")).degradedThreshold(Utils.prop(1024, "temp.space.degraded")));
    checks.add(new LoggingHealthCheck());
    checks.add(new VmstatHealthCheck());
    checks.add(new ClassloaderHealthCheck());
    checks.add(new HttpHealthCheck());
  }

  @GET
  public Response get(@QueryParam("password") String pass, @QueryParam("checks") String toCheck) {
    if(!Utils.isEmpty(password)) {
      if(!password.equals(pass)) return Response.status(Response.Status.FORBIDDEN).build();
    }
    HealthState state = getHealthReport(toCheck);
    // A BAD state in any shown check gives status 500, so a poller can read the HTTP code alone;
    // checks removed by the filter don't count.
    return Response.status(state.bad ? 500 : 200).type("text/html").entity(state.html).build();
  }

  public HealthState getHealthReport(String toCheck) {
    StopWatch timer = new StopWatch();
    String html = "<style> td {vertical-align: top}</style><table>";
    html += "<tr><td>Hostname</td><td>"+ Utils.canonicalHostname() +"</td></tr>\n";
    LicenseService license = Kernel.safeGet(LicenseService.class);
    if(license!=null) html += "<tr><td>Company</td><td>"+ license.getCompany() +"</td></tr>\n";

    boolean bad = false;
    for(HealthCheck check : checks) {
      Health health = check.check();
      // A check returning null is left out completely, including from the BAD test.
      if(health == null) continue;
      if(!Utils.isEmpty(toCheck)) {
        boolean matched = false;
        // Filter terms match as substrings of the check name in any case, so "space" and
        // "Working_Space" both hit "Working_Space".
        for(String to : toCheck.split(",")) if(health.getName().toLowerCase().contains(to.toLowerCase())) matched = true;
        if(!matched) continue;
      }
      // Newlines in descriptions become <br> so that multi-line output stays inside its cell.
      html += "<tr><td>"+health.getName()+"</td>" +
              "<td>"+health.getState()+"</td>" +
              "<td>"+health.getDescription().replaceAll("\n", "<br>")+"</td></tr>\n";
      bad = bad || health.getState().equals("BAD");
    }
    html += "</table>";
    if(bad) html += "<b>State=Bad</b>";
    else html += "<b>State=Good</b>";
    // The StopWatch started at the top reports how long building the whole page took.
    html += "<br><br>Generated in "+timer;
    return new HealthState(bad, html);
  }

  @Schedule("${health.report.schedule?0}")
  public void report() {
    String description = "";
    boolean good = true;
    boolean bad = false;
    for(HealthCheck check : checks) {
      Health health = check.check();
      if(health == null) continue;
      // reportChecks filters the same way as the page's checks parameter, by case-insensitive
      // substring.
      if(!Utils.isEmpty(reportChecks)) {
        boolean matched = false;
        for(String to : reportChecks.split(",")) if(health.getName().toLowerCase().contains(to.toLowerCase())) matched = true;
        if(!matched) continue;
      }
      // Only non-GOOD checks that have a description go into detail, each written as name, " -",
      // description and a tab followed by ">".
      if(!health.getState().equals("GOOD") && !Utils.isEmpty(health.getDescription())) description +=
              health.getName()+" -"+"" +
                      ""+health.getDescription()+"\t>";
      // good stays true only while every state is GOOD or UNKNOWN, and bad turns true on any BAD;
      // e.g. GOOD, UNKNOWN and one other non-BAD state give good false and bad false, reported as
      // degraded.
      good = good && (health.getState().equals("GOOD")|| health.getState().equals("UNKNOWN"));
      bad = bad || health.getState().equals("BAD");
    }
    LicenseService license = Kernel.safeGet(LicenseService.class);
    MonitoringService monitoring = Kernel.safeGet(MonitoringService.class);
    Vmstat vmstat = Vmstat.read();
    // Parameters are URL-encoded into the query string of a GET; requests is the five-minute
    // http-req.count divided by 5, and both monitoring values stay blank without a
    // MonitoringService, and the response is closed without being read.
    HttpRequest.get(reportUrl+"?"+
            HttpUtils.encode(Utils.toMap("host", Utils.hostname(),
                    "version", Version.version,
                    "requests", monitoring == null ? "" : monitoring.getForPeriod("http-req.count", "5M")/5+"",
                    "response", monitoring == null ? "" : monitoring.getForPeriod("http-req.duration", "5M")+"",
                    "sessions", Kernel.get(WebServer.class).getSessionCount()+"",
                    "mem", Vmstat.getHeap()+"",
                    "cpu", vmstat.getCpu()+"",
                    "company", license==null?"Unknown":license.getCompany(),
                    "status", good?"good":!bad?"degraded":"bad",
                    "detail", description))).execute().close();
  }

  @Override
  public void addHealthCheck(HealthCheck health) {
    checks.add(health);
  }
}
