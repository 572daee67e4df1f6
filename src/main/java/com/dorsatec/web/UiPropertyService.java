/*
 * Singleton REST resource serving UI settings as a JSON map: every system property under the ui.
 * prefix, plus version, signup flag and, when a license service is present, the company. For a
 * logged-in user each value is interpolated with the user's fields and client directories. start
 * runs at startup and on property changes to republish date.format as ui.dateFormat.
 */
package com.dorsatec.web;

import com.dorsatec.Version;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.PropertyChanged;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.license.LicenseService;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.UserAgent;
import com.dorsatec.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

@Path("uiProperties")
@Singleton
public class UiPropertyService {

    @Property(value = "ui.rememberMe", section = "Authentication", type = "boolean",
            defaultValue = "true")
    public boolean rememberMe = true;

    @Property(value = "ui.resetPassword", section = "Authentication", type = "boolean",
            defaultValue = "true")
    public boolean resetPassword = true;

    @Property("signup.enabled")
    public boolean signupEnabled = false;

    @Property("date.format")
    public String dateFormat;

    @In(nullable = true)
    private LicenseService license;

    @Start
    @PropertyChanged
    public void start() {
        if (!Utils.isEmpty(dateFormat)) {
            // Rewrites three pattern tokens only: "dd/MM/yyyy" becomes "d/m/Y".
            System.setProperty("ui.dateFormat",
                    dateFormat.replaceAll("yyyy", "Y").replaceAll("MM", "m").replaceAll("dd", "d"));
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> uiProperties() {
        // Copies the properties first so the map is a snapshot.
        Map<String, String> map = Utils.subMap("ui.", new HashMap<>(System.getProperties()));
        // Expects a space and then an underscore-separated token; e.g. "X 1.2_345" gives "1.2".
        // Without a space the [1] index throws.
        map.put("version", Version.version.split(" ")[1].split("_")[0]);
        map.put("fullVersion", Version.version);
        map.put("signupEnabled", signupEnabled + "");

        User user = Kernel.safeGet(User.class);
        if (user != null) {
            Map userDetails = BeanUtils.getObjectMap(user);
            // The request's User-Agent header selects the home and document directories added to
            // the details.
            String agent = Kernel.get(HttpServletRequest.class).getHeader(HttpHeaders.USER_AGENT);
            userDetails.put("home", UserAgent.getUserDirectory(agent));
            userDetails.put("document", UserAgent.getDocumentDirectory(agent));

            // Only existing keys are replaced, so changing values while iterating the key set is
            // allowed.
            for (String property : map.keySet()) {
                map.put(property, ExpressionUtils.interpolate(map.get(property), userDetails));
            }
        }

        if (license != null) {
            // Added after interpolation, so the company name is never interpolated.
            map.put("company", license.getCompany());
        }

        return map;
    }
}
