package com.zensaro.cloud.alarm.main.util.mulThreadDownload.down;

/**
 * Told the number of bytes downloaded so far, each time more arrive.
 */
public interface DownloadProgressListener {
	/**
	 * size is a running total, and calls come from the download worker threads.
	 */
	void onDownloadSize(int size);
}
