/*
 * Stand-in for the downloaded client that the real server sends: a module applet that shows a
 * line of text and a Print button. Compiled against the loader's classes and served by the
 * server stand-in.
 */
package stubmodule;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import loader3.AdvfnModule;
import loader3.LoaderStub;

public class Module extends Applet implements AdvfnModule, ActionListener {
	private static final long serialVersionUID = 1L;

	private LoaderStub loader;
	private Label line = new Label("Module loaded");
	private Button printButton = new Button("Print");

	public void init() {
		add(line);
		printButton.addActionListener(this);
		add(printButton);
	}

	public String outsideCall(String call, String value) {
		String replaced = line.getText();
		line.setText(value);
		return replaced;
	}

	public void setLoader(LoaderStub loader) {
		this.loader = loader;
	}

	public void actionPerformed(ActionEvent e) {
		Graphics g = loader.getPrintGraphicsObject();
		if (g != null) {
			printAll(g);
			loader.printApplet(g);
		}
	}
}
