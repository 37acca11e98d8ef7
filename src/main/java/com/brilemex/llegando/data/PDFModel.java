package com.brilemex.llegando.data;

import java.io.File;

/**
 * A stored document of the route. status 0 means not downloaded yet; file is where the download
 * was kept (a file that does not exist until then). evId is set by SignActivity.
 */
public class PDFModel {
    public int id;
    public int evId;
    public String itinerary_item_id;
    public int status;
    public DocumentUrl document;
    public File file;

    public boolean hasUrl() {
        return document.url != null && !document.url.isEmpty();
    }
}
