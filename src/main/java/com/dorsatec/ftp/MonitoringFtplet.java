/*
 * Hooks into the FTP server to count every command and to bind the logged-in user to the command's
 * thread, and reports server statistics as a health check. init keeps the server's statistics
 * object, which check reads to build its summary. beforeCommand and afterCommand bracket each
 * command, binding the thread-local User before it and clearing it after.
 */
package com.dorsatec.ftp;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.monitoring.MonitoringService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;

import java.io.IOException;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletContext;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpStatistics;

public class MonitoringFtplet extends HealthCheck implements Ftplet {

    private DefaultFtpStatistics stats;

    public void init(FtpletContext ctx) throws FtpException {
        // Cast to the server's default statistics type; check reports unknown until this has run.
        stats =  (DefaultFtpStatistics) ctx.getFtpStatistics();
    }

    public void destroy() {
    }

    public FtpletResult beforeCommand(FtpSession ftpSession, FtpRequest ftpRequest) throws FtpException, IOException {
        // Each command adds to the ftp-request count that check reports.
        Monitoring.getCounter("ftp-request").increase();
        // the command runs as the logged in user, whose tenant the folder lookups read (none before the login)
        Kernel.bind(com.dorsatec.data.party.User.class).toThreadLocal(ftpSession.getUser() instanceof PapertrailUserManager.PapertrailUser
                ? ((PapertrailUserManager.PapertrailUser) ftpSession.getUser()).getUser() : null);
        return FtpletResult.DEFAULT;
    }

    public FtpletResult afterCommand(FtpSession ftpSession, FtpRequest ftpRequest, FtpReply ftpReply) throws FtpException, IOException {
        // Cleared after each command so the user does not stay bound to this thread.
        Kernel.bind(com.dorsatec.data.party.User.class).toThreadLocal(null);
        return FtpletResult.DEFAULT;
    }

    public FtpletResult onConnect(FtpSession ftpSession) throws FtpException, IOException {
        return FtpletResult.DEFAULT;
    }

    public FtpletResult onDisconnect(FtpSession ftpSession) throws FtpException, IOException {
        return FtpletResult.DEFAULT;
    }

    @Override
    public Health check() {
        if (stats == null) {
            return Health.unknown("FTP", "Null stats");
        }
        Utils.prop(10, "ftp.monitor.interval");
        return Health.good("FTP", toString(stats));
    }

    /**
     * The request count comes from the monitoring counter since the server's start time;
     * connection and transfer totals, shown as bytes/count, come from the server statistics.
     */
    private String toString(DefaultFtpStatistics stats) {
        if (stats == null) {
            return "null";
        }
        return "requests = " + Kernel.get(MonitoringService.class).getSince("ftp-request", stats.getStartTime())
            + " connections = " + stats.getTotalConnectionNumber()
            + " down = " + FileUtils.formatBytes(stats.getTotalDownloadSize())
                + "/" + stats.getTotalDownloadNumber()
            + " up = " + FileUtils.formatBytes(stats.getTotalUploadSize())
                + "/" + stats.getTotalUploadNumber()
            + " since " + DateUtils.getTime(stats.getStartTime());
    }
}
