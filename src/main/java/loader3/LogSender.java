package loader3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Class to post error logs and exceptions to the server.
 *
 */
class LogSender extends Thread {
	private LoaderApplet applet;
	private String urlBase;
	private String log;

	LogSender(LoaderApplet applet, String urlBase, String log) {
		this.applet = applet;
		this.urlBase = urlBase;
		this.log = log;
	}

	public void run() {
		try {
			// setDoOutput makes this a POST. The whole exchange runs on this thread.
			URLConnection connection = new URL(urlBase + "common/java/exception").openConnection();
			connection.setDoOutput(true);
			// Encoded because it is sent as a form value.
			log = URLEncoder.encode(log, "UTF-8");
			PrintStream out = new PrintStream(connection.getOutputStream());
			// Send the post data
			out.println("log=" + log);
			out.close();
			BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				System.out.println(">>" + line);
			}
			input.close();
		}
		catch (MalformedURLException e) {
			// Failures are only logged, never thrown.
			applet.debug("MalformedURLException");
		}
		catch (IOException e) {
			applet.debug("Post failed");
		}
	}

	void send() {
		start();
	}
}
