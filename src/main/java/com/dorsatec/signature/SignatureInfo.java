package com.dorsatec.signature;

import com.dorsatec.DocumentDetail;

import java.util.Date;

/**
 * A document awaiting signature as the signing page shows it: its first page size and the signer.
 */
public class SignatureInfo {
    public DocumentDetail doc;
    public long docId;
    public String filename;
    public Date lastModified;
    public int pages;
    public float width;
    public float height;
    public String user;
    public String userLogin;
    public boolean requirePassword;
}
