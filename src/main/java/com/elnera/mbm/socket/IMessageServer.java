/*
 * Declares the start and stop lifecycle of a message server.
 */
package com.elnera.mbm.socket;

public interface IMessageServer {

	public void startServer();
	
	public void stopServer();
}
