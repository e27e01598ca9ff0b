/*
 * Callbacks for the loader and loaded modules: progress range and value, three levels of logging,
 * liveness, and a two-step print handshake.
 */
package loader3;

import java.awt.Graphics;

public interface LoaderStub {
	public abstract void setMax(int val);

	public abstract void setBar(int val);

	public abstract boolean isAlive();

    public void debug(String v);
    public void info(String val);
    public void status(String val);

	public Graphics getPrintGraphicsObject();
	public void printApplet(Graphics printGraphicsObject);
}
