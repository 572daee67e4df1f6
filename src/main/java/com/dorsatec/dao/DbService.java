/*
 * Backs up and restores the configured database, and runs scheduled backups into the file store or
 * a directory, optionally copying each one to an S3 bucket. backup() dumps the database through
 * the DB helper, and the HTTP download and the scheduled job both build on it. The scheduled job
 * rotates old daily and monthly copies and records its Task in backupTask. A health check reads
 * that Task, so the check reflects the latest scheduled run.
 */
package com.dorsatec.dao;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.dorsatec.kernel.Task;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.kernel.db.DbConfig;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.monitoring.HealthService;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.net.NetworkTempServer;
import com.dorsatec.storage.Storage;
import com.dorsatec.storage.fs.store.LocalFileStore;
import com.dorsatec.storage.fs.store.Store;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.DB;
import com.dorsatec.web.AdminService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.sql.DataSource;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoStart(role = "papertrail")
@Path("db")
@AdminService
@Service
public class DbService {
    private static Logger log = LoggerFactory.getLogger(DbService.class);
    @In private DataSource ds;
    @In private DbConfig config;
    @In private NetworkTempServer temp;
    @In private Storage storage;
    @In private TaskManager taskManager;
    @In private HealthService health;

    /**
     * Null until the first scheduled run finishes; it is replaced after every run, whether it
     * succeeded or failed.
     */
    private Task backupTask;
    /**
     * The sentinel "default_file_store" means backups go into Storage; any other value is a
     * filesystem directory.
     */
    @Property("db.backup.dir") private String backupDir = "default_file_store";

    @Start public void start() {
        // "0" is the same default used by the @Schedule expression, so the check is registered
        // only when backups are scheduled.
        if (!Utils.prop("0", "db.backup.schedule").equals("0")) {
            health.addHealthCheck(new HealthCheck() {
                @Override public Health check() {
                   if (backupTask == null) {
                       return Health.unknown("Database Backup");
                   }
                   if (backupTask.isFailed()) {
                        return Health.bad("Database Backup", backupTask.getStatus());
                   }
                   // 3600 * 36 * 1000 ms is 36 hours, which fits in an int. A successful backup
                   // older than that is reported as degraded rather than bad.
                   if (backupTask.getEnd().before(new Date(DateUtils.epoch() - 3600 * 36 * 1000))) {
                        return Health.degraded("Database Backup", "Last backup was on: " + backupTask.getEnd() + backupTask.getStatus());
                   }

                   return Health.good("Database Backup", backupTask.getStatus());
                }
            });
        }

    }

    @GET @Path("backup")
    public Response get() {
        File backup = backup();
        try {
            // The stream is handed to the response unclosed, and the backup file is downloaded
            // under its own generated name.
            return Response.ok().type("application/x-unknown").header("Content-Disposition", "attachment; filename=\"" + backup.getName() + "\"").entity(new FileInputStream(backup)).build();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @POST @Path("restore")
    public void restore(@QueryParam("file") String file) {
        Task task = taskManager.beginTask("DB Restore");
        // The connection pool is closed while the restore runs and reopened in finally, even when
        // the restore throws.
        config.close();
        try {
            DB db = DB.getByType(config.getType());
            db.restore(config.getHost(), config.getDb(), config.getUser(), config.getPass(), new File(file));
            task.success("");
        } catch (Exception e) {
            // The failure is recorded on the task and then rethrown, so the HTTP caller also sees
            // the error.
            task.failure(e.getMessage());
            throw new RuntimeException(e);
        } finally {
            config.open();
        }
    }

    @Schedule("${db.backup.schedule?0}")
    public void scheduledBackup() {
        Task task = taskManager.beginTask("DB Backup");
        try {
            File backup = backup();
            // An empty dump counts as a failure and is recorded on the task through the catch
            // below.
            if (backup.length() == 0) {
                throw new RuntimeException("0kb database created");
            }

            // A name such as db202401311530_backup.sql sorts chronologically, which the rotation
            // in rotateBackups relies on.
            String filename = "db" + new SimpleDateFormat("yyyyMMddHHmm").format(DateUtils.now()) + "_backup." + FilenameUtils.getExtension(backup.getName());

            if (backupDir.equals("default_file_store")) {
                storage.writeFixedPath(new FileInputStream(backup), filename);

                task.success("Backup saved in file store (" + FileUtils.formatBytes(backup.length()) + ")");

                Store store = storage.getRootStore().getDelegate();
                // Rotation only happens when the root store is backed by local disk; other stores
                // keep every copy.
                if (store instanceof LocalFileStore) {
                    File dir = ((LocalFileStore)store).getLocalDirectory();
                    rotateBackups(new File(dir + File.separator + "db" + File.separator + "2"), filename);
                }

            } else {
                FileUtils.mkdirs(new File(backupDir));
                FileUtils.moveFile(backup, new File(backupDir, filename));
                task.success("Backup saved in: " + FileUtils.toString(new File(backupDir, filename)) + "(" + FileUtils.formatBytes(new File(backupDir, filename).length()) + ")");
                rotateBackups(new File(backupDir), filename);
            }

            String bucket = Utils.prop("db.backup.bucket");
            if (!Utils.isEmpty(bucket)) {
                AmazonS3 s3 = s3(Collections.emptyMap());
                try {
                    // With the default store the original temp file is uploaded; otherwise the
                    // file was moved, so the moved copy is uploaded.
                    s3.putObject(bucket, filename, backupDir.equals("default_file_store") ? backup : new File(backupDir, filename));
                } finally {
                    // The client is shut down even if the upload throws.
                    s3.shutdown();
                }
                task.success(task.getStatus() + ", and in bucket " + bucket);
            }

        } catch (Exception e) {
            task.failure(e.getMessage());
            log.warn("Failed to backup DB", e);
        }
        // Assigned outside the try so the health check sees failed runs as well as successful
        // ones.
        backupTask = task;
    }

    private void rotateBackups(File dir, String filename) {
        //delete old daily backups
        List<File> files = FileUtils.listFiles(dir,"db2*_backup*");
        Collections.sort(files);
        // Names sort oldest first, so the loop deletes the oldest surplus. For example, 16 files
        // with the default 14 delete the first 2; with 14 or fewer, nothing is deleted.
        for (int i = 0; i < files.size() - (int)Utils.prop(14,"db.backup.daily.rotation"); i++) {
            deleteBackup(files.get(i));
        }

        String monthly;
        //on the first of the month keep a monthly copy
        if (new SimpleDateFormat("dd").format(DateUtils.now()).equals("01")) {
            monthly = "db_monthly" + new SimpleDateFormat("yyyyMMdd").format(DateUtils.now()) + "_backup." + FilenameUtils.getExtension(filename);
            File to = new File(dir, monthly);
            // If today's monthly copy already exists, the method returns early and monthly pruning
            // is skipped.
            if (to.exists()) return;

            FileUtils.copyFile(new File(dir, filename), to);

            //delete old monthly backups
            files = FileUtils.listFiles(dir,"db_monthly*_backup*");
            Collections.sort(files);
            // Keeps the newest monthly copies, 3 by default, the same way as the daily loop.
            for (int i = 0; i<files.size() - (int)Utils.prop(3,"db.backup.monthly.rotation"); i++) {
                deleteBackup(files.get(i));
            }
        }
    }

    private void deleteBackup(File backup) {
        // Guards against deleting any file whose name lacks "_backup", even if a listing pattern
        // matches more than intended.
        if (!backup.getName().contains("_backup")) {
            log.error("Attempt to delete non backup");
            return;
        }
        log.info("Deleting old backup {}", backup);
        FileUtils.delete(backup);
    }

    /**
     * A client of the S3 server at s3.endpoint (Amazon's unless given) with the keys s3.access.key and
     * s3.secret.key: the settings given, else the server's.
     */
    public static AmazonS3 s3(Map<String, String> settings) {
        // Each key is taken from settings when present there, and otherwise from the server
        // property of the same name.
        Function<String, String> setting = key -> Utils.def(settings.get(key), Utils.prop(key));
        // Path-style access is enabled so the bucket name goes in the URL path rather than the
        // host name.
        return AmazonS3ClientBuilder.standard()
            .withEndpointConfiguration(new EndpointConfiguration(Utils.def(setting.apply("s3.endpoint"), "https://s3.amazonaws.com"), null))
            .withPathStyleAccessEnabled(true)
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(setting.apply("s3.access.key"), setting.apply("s3.secret.key"))))
            .build();
    }

    public File backup() {
        Connection con = null;
        try {
            con = ds.getConnection();
            // The connection is used only to pick the DB implementation; the dump itself uses the
            // configured host, database and credentials.
            DB db = DB.get(con);
            File f = db.backup(config.getHost(), config.getDb(), config.getUser(), config.getPass());
            // The dump is returned as a file named backup_ plus the current date-time, keeping the
            // dump's original extension.
            return new FileObject(f, "backup_" + DateUtils.getDateTime(DateUtils.now()) + "." + FilenameUtils.getExtension(f.getName())).getFile();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // The connection is closed whether or not the dump succeeded.
            SQLUtils.closeQuietly(con);
        }
    }
}
