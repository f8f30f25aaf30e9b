/*
 * Counts the bytes the wrapped stream delivers. Before each read it sleeps once for 50 ms if the
 * average rate since construction is above the limit. A single large read can still go over the
 * limit.
 */
package com.zalveno.ddb.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream and throttles reads to a maximum number of bytes per second.
 */
public class ThrottledInputStream extends InputStream {
 
	private final InputStream source;
	private final long maxBytesPerSec;
	
	/**
	 * Set at construction, so the average includes any idle time before the first read.
	 */
	private final long startTime = System.currentTimeMillis();
	
	private long bytesRead = 0;
	private long sleptMillis = 0;
	
	public ThrottledInputStream(InputStream source, long maxBytesPerSec) {
		assert maxBytesPerSec > 0 : "Bandwidth " + maxBytesPerSec + " is invalid";
		this.source = source;
		this.maxBytesPerSec = maxBytesPerSec;
	}
	 

	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public int read() throws IOException {
		throttle();
		int data = source.read();
		if (data != -1) {
			bytesRead++;
		}
		return data;
	}
 
	@Override
	public int read(byte[] b) throws IOException {
		throttle();
		int readLen = source.read(b);
		if (readLen != -1) {
			bytesRead += readLen;
		}
		return readLen;
	}

 
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		throttle();
		int readLen = source.read(b, off, len);
		if (readLen != -1) {
			bytesRead += readLen;
		}
		return readLen;
	}
 
	private void throttle() throws IOException {
		// Sleeps at most once per read call, however far the rate is over the limit.
		if (getBytesPerSecond() > maxBytesPerSec) {
			try {
				Thread.sleep(50);
				sleptMillis += 50;
			} catch (InterruptedException e) {
				// The interrupt surfaces as an unchecked exception, not as an IOException.
				throw new RuntimeException(e);
			}
		}
	
	}

	public long getBytesPerSecond() {
		// Elapsed time is in whole seconds. With a limit of 1000, 1500 bytes within the first
		// second gives elapsed 0 and a rate of 1500, so reads pause; 3000 bytes after 2.5 s gives
		// 3000 / 2 = 1500.
		long elapsed = (System.currentTimeMillis() - startTime) / 1000;
		return (elapsed == 0) ? bytesRead : (bytesRead / elapsed);
	}
	
}
