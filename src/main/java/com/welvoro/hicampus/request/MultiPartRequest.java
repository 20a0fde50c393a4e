/*
 * Contract for requests that collect named string fields and files, and expose both collections as
 * maps.
 */
package com.welvoro.hicampus.request;

import java.io.File;
import java.util.Map;

public interface MultiPartRequest {
    public void addStringUpload(String name, String string);

    public void addFileUpload(String param, File file);

    public Map<String, String> getStringUploads();
    public Map<String, File> getFileUploads();
}
