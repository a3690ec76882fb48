/*
 * Starts an external engine executable as a child process and exchanges newline-terminated text
 * lines with it through its stdin and its merged stdout and stderr. initialize starts the process
 * only while the processAlive flag is false. readLine and writeLine are synchronized and call
 * private helpers that do nothing unless that flag is set. A read is attempted only when the
 * reader reports buffered data, so callers poll and get null when nothing is waiting. A failed
 * write clears the flag, and after that reads and writes are skipped until initialize starts a new
 * process.
 */
package com.welrirel.perfectchessdb.engine;

import com.welrirel.perfectchessdb.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class UciProcessIO {
	
	private Process process;
	private boolean processAlive = false;
	private BufferedReader reader = null ;
	private BufferedWriter writer = null;
	
	public final void initialize(String enginePath) throws Exception{
		if(!processAlive){
			Logger.getInstance().d("UCI process not alive, starting " + enginePath);
			startProcess(enginePath);
		}
	}

	public boolean isAlive() {
		// The flag alone is not enough here, because the process can exit by itself while the flag
		// is still true.
		return processAlive && !isTerminated(); 
	}

	public final void shutDown(){
		// Destroys the process only while it is still running, then clears the flag so that
		// initialize can start it again.
		if(processAlive && !isTerminated()){
			if(process != null){
				process.destroy();
				Logger.getInstance().d("UCI uci process killed");
			}
			processAlive = false;
		}
	}
	
	public boolean isTerminated() {
		/*
		 * Terminates if process has not been started,
		 * or if it is no longer running
		 */
		boolean terminated = true;
		if(process != null){
			try{
				// exitValue throws IllegalThreadStateException while the process is still running,
				// so reaching the next line means it has exited.
				process.exitValue();	
			}catch(IllegalThreadStateException e){
				/* Process is still there */
				terminated = false;
			}
		}
		return terminated;
	}

	@Override
	protected void finalize() throws Throwable{
		if(processAlive){
			if(process != null){
				process.destroy();
				Logger.getInstance().d("UCI process killed in finalize");
			}
		}
		super.finalize();
	}

	/**
	 * Returns null both when no data is ready and when reading fails, so callers cannot tell the
	 * two cases apart.
	 */
	public final synchronized String readLine(){
		String result = null;
		try{
			result =  readFromProcess();
		} catch (IOException e){
			Logger.getInstance().d("UCI Error reading from process");
		}
		return result;
	}

	public final synchronized boolean writeLine(String line){
		boolean written = false;
		try{
			/* Add a return character to send the command */
			writeToProcess(line+"\n");
			written = true;
		} catch (IOException e) {
			Logger.getInstance().d("UCI Error writing to process: " + line);
			// Clearing the flag makes writeToProcess and readFromProcess skip all further I/O
			// until a new process is started.
			processAlive = false;
		}
		return written;
	}
	
	private final void startProcess(String enginePath) throws Exception{
		/* Start process */
		ProcessBuilder pb = new ProcessBuilder(enginePath);
		/* Make sure we get the stderr output as well */
		pb.redirectErrorStream(true);
		try {
			Logger.getInstance().d("UCI starting process");
			process = pb.start();
			/* Get output and input streams, for the writer and reader, respectively */
			OutputStream processStdin = process.getOutputStream();
			InputStream processStdout = process.getInputStream();
			/* Use buffers for increased performance */
			reader = new BufferedReader(new InputStreamReader(processStdout),8192);
			writer= new BufferedWriter(new OutputStreamWriter(processStdin),8192);
			// The flag is set only after both streams are wrapped, so the helpers never see it
			// true with null buffers from this start.
			processAlive = true;
			Logger.getInstance().d("UCI process is now alive");
		} catch (IOException e) {
			Logger.getInstance().d("UCI Error initializing engine");
			throw new Exception(e);
		}
	}

	private final String readFromProcess() throws IOException {
		String line = null;
		if( processAlive){
			// The ready() check keeps readLine from waiting on an empty stream; when ready() is
			// false the method returns null.
			if (reader != null && reader.ready()) {
				line =  reader.readLine();
			}
		}
		return line;
	}

	private final void writeToProcess(String data) throws IOException {
		if( processAlive){
			if (writer != null) {
				/* Write to the writer */
				writer.write(data);
				/* And flush so the reader can react */
				writer.flush();
			}
		}
	}

	public boolean isSomethingToRead() {
		boolean result = false;
		try {
		    // Reports whether buffered or stream data is available without consuming it; if an
		    // IOException occurs, the result is false.
		    result=reader.ready();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	

}
