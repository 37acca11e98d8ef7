package com.brilemex.llegando.data;

/**
 * One document of a route item: its id, its file name and the address it is downloaded from.
 */
public class DocumentUrl {
    public String nid;
    public String filename;
    public String url;

    public DocumentUrl(String nid, String filename, String url) {
        this.nid = nid;
        this.filename = filename;
        this.url = url;
    }
}
