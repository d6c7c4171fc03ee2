/*
 * Writes each payload to a local file as a length-prefixed record and rotates the file by size.
 * initialize must run first to open location plus fileName_wri for appending; send checks the
 * size, then writes the decimal byte count, a $ and the bytes. Once the file reaches the threshold
 * it is renamed with the current millis appended and the writing file is opened again.
 */
package com.zoho.instrument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileClient implements StatsClient {
	
	private String fileName;
	
	private String location;
	
	private int thresholdFileSizeInMB;
	
	private static final String SEPARATOR = "$";
	
	private String writing_file;
	
	private FileOutputStream fout;
	
	private File current_file;
	
	private Lock lock = new ReentrantLock();
	
	private static long mega_byte = 1048576L;
	
	private static Logger logger = Logger.getLogger(FileClient.class.getName());
	
	public FileClient(String fileName, int thresholdFileSizeInMB, String location) {
		
		this.fileName = fileName;
		
		this.thresholdFileSizeInMB = thresholdFileSizeInMB;
		
		this.location = location;
		
		writing_file = fileName + "_wri";
	}

	@Override
	public void initialize() throws Exception {
		// location is joined without a separator, so it has to end with one.
		current_file = new File(location + writing_file);
		fout = new FileOutputStream(current_file, true);
	}
	
	@Override
	public void send(byte[] data) throws Exception {
		
		checkFileSizeAndRotate();
		
		// A 5-byte payload is written as 5$ followed by the 5 bytes, letting a reader split
		// records without scanning the data.
		byte[] lengthDef = new String(data.length + SEPARATOR).getBytes();
		
		byte[] finalData = new byte[data.length + lengthDef.length];
		
		System.arraycopy(lengthDef, 0, finalData, 0, lengthDef.length);
		
		System.arraycopy(data, 0, finalData, lengthDef.length, data.length);
		
		// Written under the rotation lock, so a record never goes to a stream being closed.
		lock.lock();
		try {
			fout.write(finalData);
		} finally {
			lock.unlock();
		}
	}
	
	private void checkFileSizeAndRotate() throws Exception {
		
		if(!isFileCrossedThresholdSize()) {
			
			return;
		}
		// Size is rechecked under the lock so that senders which all saw an oversized file rotate
		// it only once.
		lock.lock();
		try {
			if(!isFileCrossedThresholdSize()) {
				return;
			}
			renameCurrentFile();
			
			createNewFile();
		} finally {
			lock.unlock();
		}
		
	}
	
	private void createNewFile() throws Exception {
		
		closeCurrentStream();
		
		File newFile = new File(location + writing_file);
		
		// Opened for appending: after a rename the file is new, and after a failed rename its
		// records are kept.
		fout =  new FileOutputStream(newFile, true);
		
		current_file = newFile;
	}
	
	private void renameCurrentFile() {
		
		current_file.renameTo(new File(location + fileName + System.currentTimeMillis()));
	}
	
	private boolean isFileCrossedThresholdSize() {
		
		// The int threshold times the long constant is computed as long; a threshold of 0 rotates
		// before every send.
		return (current_file.length() >= (thresholdFileSizeInMB * mega_byte) );
	}
	
	private void closeCurrentStream() {
		if(null != fout) {
			try {
				fout.close();
			} catch (Exception exc) {
				logger.log(Level.INFO, "Exception while closing current file stream", exc);
			}
		}
	}

	@Override
	public void sendUdpDropStats() throws Exception {
		
	}

}
