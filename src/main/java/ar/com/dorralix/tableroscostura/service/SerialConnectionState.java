/*
 * Immutable snapshot of the serial link: whether it is connected and on which port, where an empty
 * port means none.
 */
package ar.com.dorralix.tableroscostura.service;

public class SerialConnectionState {
	public final boolean connected;
	public final String port;
	
	public SerialConnectionState() {
		this(false, "");
	}
	
	public SerialConnectionState(boolean connected, String port) {
		this.connected = connected;
		this.port = port;
	}
}
