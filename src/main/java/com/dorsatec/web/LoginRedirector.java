/*
 * Answers GET on the login path with a 302 redirect to the application root built by
 * Utils.toURI("/").
 */
package com.dorsatec.web;

import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("login")
@Service
public class LoginRedirector {

    @GET
    public Response get() {
        return Response.status(302).header("Location", Utils.toURI("/")).build();
    }
}
