/*
 * Contract for a loaded module: lifecycle calls, string commands and receiving the stub.
 */
package loader3;

public interface AdvfnModule {
	public void init();
	public void start();
	public void stop();
	
	public String outsideCall(String call, String value);
	public void setLoader(LoaderStub loader);
}
