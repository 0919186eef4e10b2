/*
 * The constructor learns the length with a HEAD request. download then sizes the target file,
 * starts one thread per byte range and joins them all before it reports a failure or the total.
 * Each worker sends a Range request and writes at its own offset. The threads share only the
 * downloaded counter, changed through the synchronized progress, and a one-slot failure holder.
 */
package com.zensaro.cloud.alarm.main.util.mulThreadDownload.down;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into saveDir, under the file name of its address, in as many parallel byte
 * ranges as it is given threads.
 */
public class FileDownloader {
	private URL url;
	private final File saveFile;
	private final int threads;
	/**
	 * Stays -1 unless HEAD answers 200; getContentLength also gives -1 when the length header is
	 * absent.
	 */
	private int fileSize = -1;
	private int downloaded = 0;

	public FileDownloader(Context context, String url, File saveDir, int threads) {
		this.threads = threads;
		// For example, an address ending in /pkg/app.apk saves as app.apk.
		saveFile = new File(saveDir, url.substring(url.lastIndexOf('/') + 1));
		try {
			this.url = new URL(url);
			HttpURLConnection connection = open(null);
			connection.setRequestMethod("HEAD");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				fileSize = connection.getContentLength();
			}
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The package's length in bytes, or -1 when it can't be learnt.
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Returns the bytes downloaded; throws when any range fails.
	 */
	public int download(final DownloadProgressListener listener) throws Exception {
		if (fileSize <= 0) {
			throw new IOException("no file at " + url);
		}
		saveFile.getParentFile().mkdirs();
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		// Sizing the file first lets each worker seek straight to its start without waiting for
		// the others.
		file.setLength(fileSize);
		file.close();
		// An array so the anonymous threads can store into it; if several ranges fail, the last
		// one stored is thrown.
		final IOException[] failure = new IOException[1];
		Thread[] workers = new Thread[threads];
		// Ceiling division: 10 bytes over 3 threads gives block 4 and ranges 0-3, 4-7, 8-9.
		int block = (fileSize + threads - 1) / threads;
		for (int i = 0; i < threads; i++) {
			final int start = i * block;
			// With more threads than bytes a range can come out empty: 2 bytes over 3 threads
			// gives a third range of 2-1, which fetch skips.
			final int end = Math.min(fileSize, start + block) - 1;
			workers[i] = new Thread() {
				@Override
				public void run() {
					try {
						fetch(start, end, listener);
					} catch (IOException e) {
						failure[0] = e;
					}
				}
			};
			workers[i].start();
		}
		for (Thread worker : workers) {
			worker.join();
		}
		// Read only after every join, so each worker's store is visible here.
		if (failure[0] != null) {
			throw failure[0];
		}
		return downloaded;
	}

	private HttpURLConnection open(String range) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		return connection;
	}

	private void fetch(int start, int end, DownloadProgressListener listener) throws IOException {
		if (start > end) {
			return;
		}
		HttpURLConnection connection = open("bytes=" + start + "-" + end);
		// A server that ignores Range answers 200; that counts as a failure rather than writing
		// the whole file at this offset.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
			throw new IOException("range " + start + "-" + end + " refused");
		}
		InputStream in = connection.getInputStream();
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.seek(start);
		byte[] buffer = new byte[8192];
		int position = start;
		// Each read is capped at the bytes left in the range, so extra data from the server is
		// never written past end.
		for (int n; position <= end && (n = in.read(buffer, 0, Math.min(buffer.length, end + 1 - position))) > 0;) {
			file.write(buffer, 0, n);
			position += n;
			progress(n, listener);
		}
		file.close();
		in.close();
		connection.disconnect();
		// A stream that ends before the range is full is reported as an error.
		if (position != end + 1) {
			throw new IOException("range " + start + "-" + end + " cut short");
		}
	}

	private synchronized void progress(int bytes, DownloadProgressListener listener) {
		// synchronized keeps concurrent additions from being lost; the listener runs on the
		// calling worker thread and gets the running total.
		downloaded += bytes;
		listener.onDownloadSize(downloaded);
	}
}
