/*
 * Describes one stored file tied to a portalMsgIdx: name, title, description, link, MIME type,
 * size, creation time and its own index. It is Serializable, so every field's type must stay
 * serializable for the object to pass through Java serialization, which holds for Joda's DateTime.
 */
package com.seltalia.patientreach.model;

import java.io.Serializable;

import org.joda.time.DateTime;

public class SecureFile implements Serializable {

    private String description;
    private int secureFileIdx;

    private DateTime createdDate;
    private String fileName;
    private long fileSizeBytes;
    private String link;
    private String mimeType;
    private int portalMsgIdx;
    private String title;

    public SecureFile(){ }

    /**
     * Copies all nine fields from another instance. The DateTime is shared rather than duplicated,
     * which works because Joda DateTime is immutable. Any new field has to be added here too, or
     * copies will drop it.
     */
    public SecureFile(SecureFile s) {
        this.fileName = s.fileName;
        this.title = s.title;
        this.description = s.description;
        this.link = s.link;
        this.mimeType = s.mimeType;
        this.fileSizeBytes = s.fileSizeBytes;
        this.portalMsgIdx = s.portalMsgIdx;
        this.secureFileIdx = s.secureFileIdx;
        this.createdDate = s.createdDate;
    }

    /**
     * createdDate, link and secureFileIdx have no setters; the copy constructor is the only code
     * here that assigns them.
     */
    public DateTime getCreatedDate() {
        return this.createdDate;
    }

    public String getDescription() {
        return description;
    }

    public String getFileName() {
        return this.fileName;
    }

    public long getFileSizeBytes() {
        return fileSizeBytes;
    }

    public String getLink() {
        return link;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getPortalMsgIdx() {
        return portalMsgIdx;
    }

    public int getSecureFileIdx() {
        return secureFileIdx;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSizeBytes(long fileSizeBytes) {
        this.fileSizeBytes = fileSizeBytes;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPortalMsgIdx(int portalMsgIdx) {
        this.portalMsgIdx = portalMsgIdx;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
