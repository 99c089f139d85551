/*
 * Holds one upload request: the local file path, the target URL, optional HTTP headers and whether
 * to delete the file after success. The header map is created only on the first addHeader call, so
 * getHeaders returns null until a header is added. toString shows only the path and the URL.
 */
package com.bg.ipcrenderer2;

import java.util.HashMap;
import java.util.Map;

public class UploadInfo {
    private String path;
    private String url;
    private Map<String, String> headers;
    private boolean delWhenSuccess;

    public UploadInfo(String path, String url) {
        this.path = path;
        this.url = url;
        this.headers = null;
        this.delWhenSuccess = false;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Repeating a key replaces its earlier value, because the map keeps one value per key.
     */
    public void addHeader(String key, String value) {
        if(headers==null) {
            headers = new HashMap<String, String>();
        }
        headers.put(key, value);
    }


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getDelWhenSuccess() {
        return delWhenSuccess;
    }

    public void setDelWhenSuccess(boolean delWhenSuccess) {
        this.delWhenSuccess = delWhenSuccess;
    }


    @Override
    public String toString() {
        return "UploadInfo [path=" + path + ", url=" + url + "]";
    }

}
