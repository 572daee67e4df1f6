/*
 * A do-nothing Email for where no message exists: each getter returns an empty map, empty list,
 * empty string, false or null, and the setters discard their argument.
 */
package com.dorsatec.factets;

import com.dorsatec.utils.Email;
import com.dorsatec.utils.FileObject;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

public class NullEmail extends Email {

    @Override
    public Map getFromMap() {
        return Collections.emptyMap();
    }

    @Override
    public Map getToMap() {
        return Collections.emptyMap();
    }

    @Override
    public Map getCCMap() {
        return Collections.emptyMap();
    }

    public List<MimeMessage> getEmbeddedMessages() {
        return Collections.emptyList();
    }

    /**
     * The file accessors return null rather than an empty value, so callers still need null
     * checks.
     */
    public File getFile() {
        return null;
    }

    @Override
    public String getSubject() {
        return "";
    }

    @Override
    public String getFrom() {
        return "";
    }

    @Override
    public String getTo() {
        return "";
    }

    public String getBody() {
        return "";
    }

    @Override
    public Map<String, File> getAttachments() {
        return Collections.emptyMap();
    }

    public List<String> getReferences() {
        return Collections.emptyList();
    }

    public File getBodyFile() {
        return null;
    }

    public FileObject getBodyFileObject() {
        return null;
    }

/**
 * Always false, matching the empty HTML body from getHtmlBody.
 */
public boolean hasHTMLBody() {
        return false;
    }

    public String getTextHeader() {
        return "";
    }

    public String getHtmlHeader() {
        return "";
    }

    @Override
    public Map<String, FileObject> getContentParts() {
        return Collections.emptyMap();
    }

    @Override
    public String getDate() {
        return "";
    }

    public String getTime() {
        return "";
    }

    /**
     * The id, MDN, reply headers, Cc, Bcc and named fields come back as null, not as the empty
     * string used for subject, sender and recipients.
     */
    @Override
    public String getId() {
        return null;
    }

    public String getMdn() {
        return null;
    }

    public String getReplyTo() {
        return null;
    }

    public String getInReplyTo() {
        return null;
    }

    @Override
    public String getCc() {
        return null;
    }

    /**
     * The value is ignored, so getCc still returns null; setBcc behaves the same.
     */
    public void setCc(String cc) {

    }

    public String getBcc() {
        return null;
    }

    public void setBcc(String bcc) {

    }

    public String getField(String field) {
        return null;
    }

    @Override
    public String getHtmlBody(boolean includeHeader) {
        return "";
    }

    @Override
    public String getTextBody(boolean includeHeader) {
        return "";
    }

    /**
     * Returns the fixed text NullEmail.
     */
    @Override
    public String toString() {
        return "NullEmail";
    }
}
