/*
 * Builds a name-to-value map of diagnostic facts: product version, the current user and document
 * if present, licensed company, host names, JVM memory figures and the current time.
 */
package com.dorsatec.jobs;

import com.dorsatec.DocumentModel;
import com.dorsatec.Version;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.SystemInfo;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.license.LicenseService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;

import java.util.HashMap;
import java.util.Map;

@Service
public class SystemInfoImpl implements SystemInfo {

    @In
    private LicenseService license;

    public Map getInfo() {
        Map map = new HashMap();

        map.put( "Papertrail Version", "Papertrail " + Version.version );

        // The user and the document come from the current context and may be absent. Any failure
        // to look them up only leaves that entry out.
        try {
            User user = Kernel.safeGet(User.class);
            if (user != null) {
                map.put( "User", user.getName() + " - " + user.getEmail() );
            }
        } catch ( Exception ignored ) {
        }

        try {
            map.put( "Document", Kernel.get(DocumentModel.class) );
        } catch ( Exception ignored) {
        }

        String host = Utils.canonicalHostname();
        String host2 = Utils.hostname();
        map.put( "Company", license.getCompany());
        // Both names are shown only when they differ, e.g. canonical host.corp and plain host give
        // host.corp,host.
        map.put( "Hostname", host.equals( host2 ) ? host : host + "," + host2);

        // These are the JVM's current memory figures, formatted by FileUtils.
        map.put( "Total Memory) ", FileUtils.formatBytes(Runtime.getRuntime().totalMemory()));
        map.put( "Max Memory", FileUtils.formatBytes(Runtime.getRuntime().maxMemory()));
        map.put( "Free Memory", FileUtils.formatBytes(Runtime.getRuntime().freeMemory()));
        map.put( "Date", DateUtils.getDateTime( DateUtils.now()));

        return map;
    }
}
