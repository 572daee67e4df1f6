/*
 * Runs an embedded Apache FtpServer backed by the repository. It is started automatically for the
 * "papertrail" role and does nothing unless ftp.enable is set. start builds a passive
 * data-connection setup from the properties and one listener on the configured port. It also
 * creates a monitoring ftplet that is registered as a health check, adds the repository file
 * system and the injected user manager, and then starts the server. The ftp field doubles as the
 * started flag, so start does nothing once a server exists, and forceStart overrides the enable
 * property at runtime.
 */
package com.dorsatec.ftp;

import com.dorsatec.Repository;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.monitoring.HealthService;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.Utils;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service @AutoStart(role = "papertrail")
public class FtpService {
	private final static Logger log = LoggerFactory.getLogger(FtpService.class);

	@Property("ftp.enable")
	private boolean enable;
	
	@Property("ftp.port")
	private int port = 2221;
	
	@Property("ftp.passive.ports")
	private String passivePorts = "64000-65000";
	
	@Property("ftp.passive.address")
	private String passiveAddress;
	
	@Property("ftp.passive.external.address")
	private String passiveExternalAddress;
	
	@Property("ftp.timeout")
	private int idleTimeout = 300;
	
	@In
	private PapertrailUserManager userManager;
	
	@In
	private Repository repository;
	
	@In
	private HealthService health;
	
	private FtpServer ftp;
	
	@Start
	public void start() {
		if ( enable && !isStarted() ) {
			log.info("Starting FTP server on {}", port);
			
			FtpServerFactory factory = new FtpServerFactory();
			ListenerFactory listenerFactory = new ListenerFactory();
			DataConnectionConfigurationFactory config = new DataConnectionConfigurationFactory();
			config.setPassivePorts( passivePorts );
			config.setIdleTime( idleTimeout );
			// The external address is what passive replies advertise to clients. Both addresses
			// are set only when configured, otherwise the library defaults apply.
			if ( !Utils.isEmpty(passiveExternalAddress) )
				config.setPassiveExternalAddress( passiveExternalAddress );
			if ( !Utils.isEmpty(passiveAddress) )
				config.setPassiveAddress( passiveAddress );
			
			listenerFactory.setDataConnectionConfiguration(config.createDataConnectionConfiguration());
			listenerFactory.setPort(port);

			// The same ftplet instance serves both as the server's "monitoring" ftplet and as a
			// health check, so the health check sees the live server's traffic.
			MonitoringFtplet ftplet = new MonitoringFtplet();
			health.addHealthCheck(ftplet);
			
			factory.setFtplets( Utils.toMap("monitoring", ftplet) );
			factory.addListener("default", listenerFactory.createListener());
			factory.setFileSystem( new PapertrailFilesystemFactory(repository) );
			factory.setUserManager( userManager );
			
			ftp = factory.createServer();
			try {
				ftp.start();
			} catch (FtpException e) {
				// The checked FtpException is rethrown unchecked so a failed startup propagates
				// out of the @Start method.
				throw new RuntimeException(e);
			}
		}
	}
	
	public boolean isStarted() {
		return ftp != null;
	}
	
	public void forceStart() {
		// Setting enable lets start proceed even when ftp.enable is false. A server that already
		// exists is left running.
		enable = true;
		start();
	}
	
	@Stop
	public void stop() {
		// The field is not cleared here, so isStarted still returns true after stop and a later
		// start call does nothing.
		if ( ftp != null )
			ftp.stop();
	}
}
