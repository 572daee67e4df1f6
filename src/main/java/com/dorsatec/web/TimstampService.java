/*
 * Answers GET server/timestamp with the current server time, formatted by
 * DateUtils.getDateTimeFull, as a JSON response.
 */
package com.dorsatec.web;

import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.DateUtils;

import java.util.Date;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("server")
@Service
public class TimstampService {

    @GET
    @Path("timestamp")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTimestamp() {
        return Response.ok(DateUtils.getDateTimeFull(new Date()), MediaType.APPLICATION_JSON).build();
    }

}
