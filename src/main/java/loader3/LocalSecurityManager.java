/*
 * Security manager whose overridden checks all have empty bodies, so property, file read, write
 * and delete, connect, print job and clipboard checks raise no exception; checks not overridden
 * keep the inherited behaviour.
 */
package loader3;

class LocalSecurityManager extends SecurityManager {
	public void checkPropertiesAccess() {
	}
	public void checkPropertyAccess(String property) {
	}
	public void checkRead(String file) {
	}
	public void checkWrite(String file) {
	}
	public void checkDelete(String file) {
	}
	public void checkConnect(String host, int port, Object context) {
	}
	public void checkConnect(String host, int port) {
	}
	public void checkPrintJobAccess() {
	}
	public void checkSystemClipboardAccess() {
	}	
}
