package com.qihoo.h5game.util;

import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Sends tagged messages either to Android's log or to an append-only text file on external
 * storage, each level gated by its own flag. debug and error build the tag from "H5Game->", the
 * given tag and the log text. The message joins the extra arguments, with throwables expanded to
 * stack traces. With every flag false as initialized, both return -2 and write nothing. File
 * output goes through the synchronized writeLine, which opens the file lazily and drops the stream
 * after a failure so a later call reopens it.
 */
public class Logger {

	private static boolean verboseEnabled = false;
	private static boolean debugEnabled = false;
	private static boolean infoEnabled = false;
	private static boolean warnEnabled = false;
	private static boolean errorEnabled = false;

	private static boolean fileLoggingEnabled = false;

	/**
	 * Copies debugEnabled once at class load, so later flag changes never reach it.
	 */
	public static final boolean DEBUG = debugEnabled;

	private static SparseArray levelNames = null;
	private static FileOutputStream logStream = null;

	static {
		levelNames = new SparseArray();
		levelNames.put(Log.VERBOSE, "V");
		levelNames.put(Log.DEBUG, "D");
		levelNames.put(Log.INFO, "I");
		levelNames.put(Log.WARN, "W");
		levelNames.put(Log.ERROR, "E");
	}

	private static String logFileName = null;

	private synchronized static int writeLine(int level, String tag, String message) {
		if (logStream == null) {
			openLogFile();
		}
		if (logStream != null) {
			try {
				Time now = new Time();
				now.setToNow();
				String ts = now.format2445();
				// One line per call: an RFC 2445 local timestamp, the level letter, "/", the tag,
				// a space and the message, ending in CRLF. Each line is flushed at once.
				final String line = ts + " " + levelNames.get(level) + "/" + tag + " " + message + "\r\n";
				logStream.write(line.getBytes("UTF-8"));
				logStream.flush();
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					logStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				logStream = null;
			}
		}
		// -1 means no file could be opened or the write failed; 0 means the line was written.
		return -1;
	}

	// //////////////////////////////////////////////////
	// public interfaces
	// //////////////////////////////////////////////////
	public synchronized static int logWithLevel(int level, String className, String log, Object... logs) {
		if (fileLoggingEnabled) {
			return writeLine(level, className + log, joinArgs(logs));
		}
		return -1;
	}

	public static int debug(String tag, String log, Object... logs) {
		int result = -2;
		StringBuilder tagBuilder = new StringBuilder();
		tagBuilder.append("H5Game->").append(tag);
		String className = tagBuilder.toString();
		if (debugEnabled) {
			// Returns the byte count Log.d reports.
			result = Log.d(className + log, joinArgs(logs));
		} else if (fileLoggingEnabled) {
			result = logWithLevel(Log.DEBUG, className, log, joinArgs(logs));
		}
		return result;
	}

	private static String stackTraceOf(Throwable tr) {
		String stackTrace = null;
		if (tr != null) {
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				PrintStream printStream = new PrintStream(outputStream);
				tr.printStackTrace(printStream);
				stackTrace = outputStream.toString();
			} catch (Throwable th) {
				// do nothing
			}
		}
		return stackTrace;
	}

	private static String joinArgs(Object[] args) {
		StringBuilder stringBuilder = new StringBuilder();
		// Values are joined with no separator, so ("url=", "x") becomes "url=x". An empty varargs
		// call yields "".
		int size = args.length;
		for (int i = 0; i < size; ++i) {
			Object obj = args[i];
			if (obj instanceof Throwable) {
				obj = stackTraceOf((Throwable) obj);
			}
			if (obj == null) {
				stringBuilder.append("null");
			} else {
				stringBuilder.append(obj.toString());
			}
		}
		return stringBuilder.toString();
	}

	private static void openLogFile() {
		String loggingState = Environment.getExternalStorageState();
		// Nothing is opened unless external storage is mounted. With no name set, the file is
		// "trace.txt" in the storage root, opened for appending.
		if (loggingState.equals(Environment.MEDIA_MOUNTED)) {
			File logFile = null;

			if (logFileName != null && logFileName.length() > 0) {
				logFileName += "_trace.txt";
				logFile = new File(Environment.getExternalStorageDirectory(), logFileName);
			} else {
				logFile = new File(Environment.getExternalStorageDirectory(), "trace.txt");
			}

			try {
				logStream = new FileOutputStream(logFile, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public static int error(String tag, String log, Object... logs) {
		int result = -2;
		StringBuilder tagBuilder = new StringBuilder();
		tagBuilder.append("H5Game->").append(tag);
		String className = tagBuilder.toString();
		if (errorEnabled) {
			result = Log.e(className + log, joinArgs(logs));
		} else if (fileLoggingEnabled) {
			result = logWithLevel(Log.ERROR, className, log, joinArgs(logs));
		}
		return result;
	}

}
