package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.ConnectionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Wrapper class for Apache FTPClient. Contains relevant functions with error exceptions.
 */
public class FTP {
	
	private static final String DEFAULT_PASSWORD = "1234";
	private static final String DEFAULT_USER = "user";
	/**
	 * One client serves every method. Each call connects, logs in and disconnects it, so calls
	 * must not overlap.
	 */
	String server, user, password;
	FTPClient client;
	
	/**
	 * Constructor
	 * @param server - IP address of server
	 * @param user - User name. If null user name assigned to 'user'
	 * @param password - Password. If null password is assigned to '1234'
	 */
	public FTP(String server, String user, String password){
		this.server = server;
		this.user = user == null ? DEFAULT_USER : user;
		this.password = password == null ? DEFAULT_PASSWORD : password;
		client = new FTPClient();
	}
	
	/**
	 * Empties a directory depth first, steps back to the parent and removes it; the final
	 * deleteFile is sent for directories as well.
	 */
	private void deleteFile(FTPFile file, FTPClient client) throws IOException {
		if (file.isDirectory()) {
			client.changeWorkingDirectory(file.getName());
			for (FTPFile f : client.listFiles()) {
				deleteFile(f, client);
			}
			client.changeWorkingDirectory("..");
			client.removeDirectory(file.getName());
		}
		
		client.deleteFile(file.getName());
	}
	
	/**
	 * Deletes all files and subdirectories from directory given
	 * @param absolutePaths - list of absolute paths ending with a slash (/)
	 * @throws ConnectionException - connection issue occurred
	 */
	public void deleteAllFilesAndSubDirectories(List<String> absolutePaths) throws ConnectionException{
		try{
			client.connect(server);
			client.login(user, password);
			for (String path : absolutePaths) {
				// Ensures a trailing slash, e.g. "R:/FOO" becomes "R:/FOO/".
				path = path.endsWith("/") ? path : path + "/";
				client.changeWorkingDirectory(path);
				for (FTPFile file : client.listFiles()) {
					deleteFile(file, client);
				}
				client.changeWorkingDirectory("..");
			}
		}catch(IOException e){
			throw new ConnectionException(e.getLocalizedMessage());
		}finally{
			// An exception thrown from this finally block replaces any exception already leaving
			// the try block.
			if(client.isConnected()){
				try {
					client.disconnect();
				} catch (IOException e) {
					throw new ConnectionException(e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * Gets file from the printer and saves it into the outputstream
	 * @param fileStream - stream of data
	 * @param pathOfFileOnPrinter - absolute path to the file. Ex. (R:FOO.png)
	 * @throws ConnectionException - connection issue occurred
	 */
	public void getFile(OutputStream fileStream, String pathOfFileOnPrinter)throws ConnectionException{
		try{
			client.connect(server);
			client.login(user, password);
			// Binary mode keeps file bytes unchanged; ASCII mode would rewrite line endings.
			client.setFileType(FTPClient.BINARY_FILE_TYPE);
			// The reply code comes from setFileType, the last command, so it reflects the state
			// after login.
			if(FTPReply.isPositiveCompletion(client.getReplyCode())){
				client.retrieveFile(pathOfFileOnPrinter, fileStream);
			}
			else {
				client.disconnect();
				throw new ConnectionException("Could not connect to printer over FTP, make sure FTP is enabled");
			}
		}catch(IOException e){
			throw new ConnectionException(e.getLocalizedMessage());
		}finally{
			if(client.isConnected()){
				try {
					client.disconnect();
				} catch (IOException e) {
					throw new ConnectionException(e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * Put a single file onto a printer
	 * @param pathOnPrinter - path you want the file to be saved into. Ex (R:/FOO/)
	 * @param fileName - the name of the file
	 * @param inputStream - the stream of the file
	 * @throws ConnectionException - connection issue occurred
	 */
	public void putFile(String pathOnPrinter, String fileName, InputStream inputStream) throws ConnectionException {
		putFiles(Arrays.asList(new FtpFileHolder(pathOnPrinter,fileName,inputStream)));
	}
	
	/**
	 * Put a single file onto a printer
	 * @param pathOnPrinter - path you want the file to be saved into. Ex (R:/FOO/)
	 * @param fileName - the name of the file
	 * @param data - the file's data in the form of byte[]
	 * @throws ConnectionException - connection issue occurred
	 */
	public void putFile(String pathOnPrinter, String fileName, byte[] data) throws ConnectionException{
		putFile(pathOnPrinter, fileName, new ByteArrayInputStream(data));
	}
	
	/**
	 * Put multiple files from the client onto a printer via FTP, this is more efficient than calling putFile multiple times.
	 * Connects to server once, logins in once, then transfers each file.
	 * @param ftpFiles - list of file holder objects
	 * @throws ConnectionException - connection issue occurred
	 */
	public void putFiles(List<FtpFileHolder> ftpFiles)  throws ConnectionException{
		try{
			client.connect(server);
			client.login(user, password);
			client.setFileType(FTPClient.BINARY_FILE_TYPE);
			for(FtpFileHolder file : ftpFiles){
				// Writes the slash back into the holder, so the caller's object is changed.
				file.pathOnServer = file.pathOnServer.endsWith("/") ? file.pathOnServer : file.pathOnServer + "/";
				// The reply is not checked, so an already existing directory does not stop the
				// upload.
				client.makeDirectory(file.pathOnServer);
				// Colons are not kept in names, e.g. "R:FOO.png" is stored as "R_FOO.png".
				String valid = file.fileName.replaceAll(":", "_");
				// The input streams are not closed here; the caller owns them.
				client.storeFile(file.pathOnServer + valid, file.fileStream);
			}
		}catch(IOException e){
			throw new ConnectionException(e.getLocalizedMessage());
		}finally{
			if(client.isConnected()){
				try {
					client.disconnect();
				} catch (IOException e) {
					throw new ConnectionException(e.getLocalizedMessage());
				}
			}
		}
	}	
}
