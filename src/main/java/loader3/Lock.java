package loader3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

/**
 * Thread to prevent multiple applets using the same locked directory by creating
 * a lock file in it and updating the last modified time every second.
 * <p>
 * Other applets can check the last modified time to see if an applet has locked the directory.
 */
class Lock
	extends Thread {
	// Parent used so we can log messages etc.
	private LoaderStub parent;

	private boolean loop;
	private String  path;
	private File    file;

	Lock(LoaderStub parent, String path) {
		this.parent = parent;
		this.path = path;
		this.loop = true;
		setName("ADVFN=Lock");
	}

	/** No time out - might be better to have a timeout? 
	 * Perhaps 20 secs and throw an exception?
	 */
	public void lock() {
		// Make the paths any missing directories.
		new File(path).mkdirs();

		parent.debug("Locking");

		file = new File(path + File.separator + "LOCK");
		// Whilst the lock file exists, but not updated for the last 5 secs wait.
		Random random = new Random();
		// Up to three tries. Each try waits while the lock file exists and the parent is alive,
		// then writes the file. Only a FileNotFoundException leads to another try. If all three
		// fail, this returns without the lock and no refresh thread starts.
		for (int cnt = 0; cnt < 3; cnt++) {
			long now = System.currentTimeMillis() / 1000;
			// The first progress message comes after one whole second.
			long last = now + 1;
			while (file.exists() && parent.isAlive()) {
				long curTime = System.currentTimeMillis() / 1000;
				long fileMod = file.lastModified() / 1000;
				if (curTime >= last) {
					parent.info("Waiting for another applet to load.. " + (curTime - now));
					parent.debug("curTime " + curTime + " fileMod " + fileMod + " " + (curTime - fileMod));
					last = curTime + 1;
				}
				// The file counts as stale after more than 5 whole seconds. For example, fileMod
				// 100 is taken over at curTime 106. The holder rewrites it every second.
				if (curTime > fileMod + 5)
					break;
				// A random 50-99 ms pause keeps two waiting applets from polling in step.
				try { Thread.sleep(50 + random.nextInt(50)); } catch (InterruptedException e) { parent.debug("Lock wait interrupted"); }
			}
			// Create the lock file now its not locked.
			try {
				PrintWriter writer = new PrintWriter(new FileOutputStream(file));
				writer.println("LOCK");
				// Try and close it.
				writer.close();
				// Skipped once unlock has cleared loop. A Thread can only be started once.
				if (loop)
					start();
				// We got the lock, so keep it updated on the thread.
				return;
			}
			catch (FileNotFoundException e) {
				parent.debug("Failed to write lock file " + (cnt + 1) + "/3 " + e.toString() + " " + e.getMessage());
				// Don't throw this, just carry on.
			}
		}
	}

	@Override
	public void run() {
		// Rewriting the file each second moves its last modified time, which is what waiters
		// compare.
		while (loop) {
			// Sleep 1 sec
			try { Thread.sleep(1000); } catch (InterruptedException e) { }
			try {
				PrintWriter writer = new PrintWriter(new FileOutputStream(file));
				writer.println("LOCK");
				// Try and close it.
				writer.close();
			}
			catch (IOException e) {
				parent.debug("Unable to open lock file for writing: " + path);
			}
		}

		// The file is deleted only after the loop ends, so waiters see it fresh until then.
		if (!file.exists()) {
			parent.debug("Lock file does not exist.");
		}
		else if (!file.delete()) {
			parent.debug("Deletion of lock file failed!");
		}
	}

	void unlock() {
		loop = false;
		// Interrupt cuts the one second sleep short so the file is deleted promptly.
		interrupt();
	}
}
