/*
 * Sends one message as a multipart HTTP POST and feeds the reply back into that message.
 * processMessage calls sendMessageRequest, which builds the whole request body in memory. It then
 * reads the reply stream in 4096-byte chunks into the message's appendToResponse and returns the
 * message's processResponse result. Any exception on the way is rethrown wrapped in
 * CYSyncException.
 */
package com.valnono.CYSync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *  
 * This class methode will open a HTTP POST connection to the server.
 * Put the message in sync format and read the response in a buffer and
 * send it to the message.
 *
 */
public class CYMessageHTTP {

	static final int CYMessageHTTPIncomplete = -1;
	static final int CYMessageHTTPNotReplied = -2;
	static final int CYMessageHTTPReplysInProgress = -3;
	static final int CYMessageHTTPInvalid = -4;
	static final int CYMessageHTTPTimeOut = -5;

	public boolean processMessage(CYMessage msg) {
		
		InputStream httpResponse = null;
		int readBytes = 0;
		byte[] buffer;

		try {
			
			System.out.println(msg.getMessageName());
			httpResponse =  sendMessageRequest(msg);
			
			buffer = new byte[4096];
			
			while (true) {
				// read returns -1 at the end of the stream; a 0 also ends the loop.
				readBytes = httpResponse.read(buffer, 0, buffer.length);
				if (readBytes <= 0) {
					break;
				}
				msg.appendToResponse(buffer, readBytes);
			}
			
			return msg.processResponse();
		} catch (Exception e) {
			throw new CYSyncException(" CYMessageHTTP processMessage\n", e);
		}

	}

	public InputStream sendMessageRequest(CYMessage msg) throws IOException {
		HttpURLConnection httpConn = null;
		URL serverURL = null;
		ByteArrayOutputStream dataSent = null;
		String serverGateway;
		String serverAddress;

		serverGateway = Prefs.getPrefAsStringValue("serverGateway");
		// The POST goes to serverGateway, while server:port is sent inside the body as the host
		// form field.
		serverAddress = Prefs.getPrefAsStringValue("server")
				+ ":" + Prefs.getPrefAsStringValue("serverPort");
		serverURL = new URL(serverGateway);
		
		//Open connection and prepare to POST
		httpConn = (HttpURLConnection) serverURL.openConnection();
	 	httpConn.setDoInput(true);
	 	httpConn.setDoOutput(true);
	 	httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("User-Agent", "Generic/1.0 (android)");
		// This boundary must match the delimiter lines written into the body below; the last
		// delimiter ends with -- to close the body.
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=__________V2ym%_fs_K0K1K2");

		httpConn.setRequestProperty("Host", serverURL.getHost());
		httpConn.setRequestProperty("Accept", "text/html");
		
		// Construct request 
		dataSent = new ByteArrayOutputStream();
		dataSent.write("--__________V2ym%_fs_K0K1K2\r\n".getBytes());
		dataSent.write("Content-Disposition: form-data; name=host\r\n\r\n".getBytes());
		dataSent.write(serverAddress.getBytes());
		dataSent.write("\r\n--__________V2ym%_fs_K0K1K2\r\n".getBytes());
		dataSent.write("Content-Disposition: form-data; name=data; filename=data.bin\r\nContent-Type:binary/octet-stream\r\n\r\n".getBytes());
		// The message bytes go raw into the data part.
		msg.putMessageDataToStream(dataSent);
		dataSent.write("\r\n--__________V2ym%_fs_K0K1K2--\r\n".getBytes());
		
		// content size
		httpConn.setRequestProperty("Content-Length", String.valueOf(dataSent.size()));

		// sending data
		dataSent.writeTo(httpConn.getOutputStream());

		httpConn.connect();
		// Read response
		return httpConn.getInputStream();
	}	

}
