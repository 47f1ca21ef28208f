/*
 * Callback that receives a finished flag and the cumulative downloaded byte count.
 */
package com.elnera.mbm.http;

public interface DownloadProgressListener {
    public void onDownloadSize(boolean isFinish,int size);
}
