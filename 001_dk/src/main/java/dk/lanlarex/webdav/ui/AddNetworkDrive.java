/*
 * Empty public class that declares no fields, constructors or methods.
 */
package dk.lanlarex.webdav.ui;

public class AddNetworkDrive {
	
}
