package net.pelnono.peripheral.genericcashdrawer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * This class is used for tracing the service usage.
 *
 */
public class Tracer {
	
	/**
	 * Only debug checks the level; write and info always log.
	 */
	public static final int LEVEL_INFO = 0;

	public static final int LEVEL_DEBUG = 1;
	
	private String fileName = null;
	
	private int traceLevel = LEVEL_INFO;
	

	/**
	 * Creates a new instance of the Tracer object for the given trace file
	 * 
	 * @param fileName
	 *            Name of the trace file
	 */
	public Tracer(String fileName) {
		// The controller catches this exception and leaves tracing off.
		if (fileName == null || fileName.equals(""))
			throw new IllegalArgumentException("invalid file name");

		this.fileName = fileName;
	}

	
	/**
	 * Sets the trace level
	 * 
	 * @param traceLevel
	 *            0 to output information only | 1 to output debug messages
	 */
	public void setTraceLevel(int traceLevel) {
		this.traceLevel = traceLevel;
	}


	/**
	 * Appends a line to the trace file, flushes the current contents of the
	 * output stream to the file. Lines are appended by the format:
	 * [date time] prefix message. Both prefix and message
	 * parameters can be null
	 * 
	 * @param prefix
	 *            The prefix to output
	 * @param message
	 *            The message to write
	 */
	public synchronized void write(String prefix, String message) {
		
		// Every write goes out at INFO, whatever level is set.
		info(prefix, message);
	}

	/**
	 * Appends a line to the trace file, flushes the current contents of the
	 * output stream to the file. Lines are appended by the format:
	 * [date time] prefix message. Both prefix and message
	 * parameters can be null.
	 * 
	 * @param prefix
	 *            The prefix to output
	 * @param message
	 *            The message to write
	 */
	public synchronized void info(String prefix, String message) {
		
		// The tag is added here, so log never receives a null prefix, and a null message is
		// written as the text "null".
		log(("[I] " + prefix), message);
	}

	/**
	 * Writes are serialized per instance only; separate instances on the same file are not
	 * coordinated.
	 */
	private synchronized void log(String prefix, String message) {

		if (prefix == null && message == null)
			return;

		// The file is opened, appended to and closed for every line, and no stream is kept between
		// calls.
		File f = new File(fileName);
		FileWriter fw = null;

		// The timestamp uses a short date and a long time in the default locale.
		String logDate = "["
				+ DateFormat.getDateTimeInstance(DateFormat.SHORT,
						DateFormat.LONG).format(
						Calendar.getInstance().getTime()) + "]";

		// Create the file.
		try {
			// This does nothing when the file already exists.
			f.createNewFile(); 
			
			// If the file is not writable, the line is dropped without any message.
			if (f.canWrite()) {
				// Now attempt to open the file for writing.
				fw = new FileWriter(fileName, true);

				try {
					fw.write(logDate + prefix + ' ' + message + '\n'); 

					fw.flush();
				} finally {
					fw.close();
				}
			}
		} catch (IOException ioEx) {
			// I/O errors are printed to standard output and never reach the caller.
			System.out.println("Log file error IOException: "
					+ ioEx.getMessage());
		} catch (Exception ex) {
			System.out.println("Log file error Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * Appends a line to the trace file, flushes the current contents of the
	 * output stream to the file. Lines are appended by the format:
	 * [date time] prefix message. Both prefix and message
	 * parameters can be null
	 * 
	 * @param prefix
	 *            The prefix to output
	 * @param message
	 *            The message to write
	 */
	public synchronized void debug(String prefix, String message) {
		if (prefix == null && message == null)
			return;

		// Only LEVEL_DEBUG (1) or higher lets debug lines through.
		if (traceLevel < LEVEL_DEBUG)
			return;

		log(("[D] " + prefix), message);
	}
}
