package com.dorsatec.signature;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.security.AuthenticationResult;
import com.dorsatec.utils.http.HttpUtils;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * What a signing carries: the signed PDF, how the signer was authenticated, and the details the
 * audit records; the signer's address is the request's.
 */
public class SignatureDTO {
    public AuthenticationResult auth;
    public InputStream pdf;
    public boolean complete;
    public boolean digitallySigned;
    public String ip = HttpUtils.getRemoteAddress(Kernel.safeGet(HttpServletRequest.class));
    public String reason;
    public String gps;
    public String extra;
}
