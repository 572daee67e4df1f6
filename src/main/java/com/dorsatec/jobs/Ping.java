/*
 * Serves a plain-text health check at ping and an address echo at ping/ip. The health check
 * answers with pong and the current time, and fails while the repository is in maintenance mode.
 * The echo returns the caller's address as HttpUtils reads it from the current request.
 */
package com.dorsatec.jobs;

import com.dorsatec.Repository;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.UserException;
import com.dorsatec.utils.http.HttpUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("ping")
@AutoStart(priority = 101, role = "papertrail" )
@Service
public class Ping {

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String get() {

        // safeGet can return null, and a null repository skips the maintenance check, so pong is
        // returned.
        Repository repo = Kernel.safeGet( Repository.class );
        if ( repo != null && repo.inMaintenanceMode() )
            throw new UserException("In maintenance mode");

        return "pong " + DateUtils.getDateTime( new Date());
    }

    @GET
    @Path("ip")
    @Produces(MediaType.TEXT_PLAIN)
    public String ip() {
        return HttpUtils.getRemoteAddress( Kernel.get( HttpServletRequest.class));
    }
}
