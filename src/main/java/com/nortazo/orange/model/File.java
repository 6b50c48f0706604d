/*
 * Describes a remote file and its local copy as a serializable bean. The remote fields (id, numId,
 * name, url, ext, hash, size, time) and the local fields are set independently through plain
 * getters and setters, with no checks between them.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * A remote file (book, chapter or cover) and, once downloaded, its local copy: localFile is the
 * path on this device, localSize its size in bytes.
 */
public class File implements Serializable {
    private String id;
    private Long numId;
    private String name;
    private String url;
    private String ext;
    private String hash;
    /**
     * size is a boxed Long and may be null, so check it before comparing it with localSize, since
     * unboxing null throws.
     */
    private Long size;
    private Long time;
    private String localFile;
    /**
     * Unlike size, localSize is a primitive long, so it reads 0 rather than null until set. This
     * field alone cannot tell an empty local copy from one that was never recorded.
     */
    private long localSize;
    private String localUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getNumId() {
        return numId;
    }

    public void setNumId(Long numId) {
        this.numId = numId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public long getLocalSize() {
        return localSize;
    }

    public void setLocalSize(long localSize) {
        this.localSize = localSize;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }
}
