package com.dorsatec.signature;

import com.dorsatec.security.AuthenticationResult;

import java.io.InputStream;

/**
 * What a signing carries: the signed PDF, how the signer was authenticated, and the details the
 * audit records.
 */
public class SignatureDTO {
    public AuthenticationResult auth;
    public InputStream pdf;
    public boolean complete;
    public boolean digitallySigned;
    public String ip;
    public String reason;
    public String gps;
    public String extra;
}
