/*
 * Shows one line of text centred horizontally in its bounds, in a fixed plain 12-point font,
 * repainting whenever the label is set.
 */
package loader3;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

class ProgressLabel
	extends Component {
	private static final long serialVersionUID = 1L;
	// Font setup
	private Font myFont = new Font("Sans Serif", Font.PLAIN, 12);
	private int  lineHeight = myFont.getSize();

	private String label = "";

	void setLabel(String label) {
		this.label = label;
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		Rectangle rect = getBounds();
		g.setFont(myFont);
		g.setColor(Color.black);
		// We want to centre the text, so need to measure it.
		FontMetrics fm = g.getFontMetrics();
		int stringWidth = fm.stringWidth(label);
		// For example, bounds 200 wide and text 80 wide give offset 60.
		int offset = (rect.width - stringWidth) / 2;

		g.clearRect(0, 0, rect.width, rect.height);
		// The font size serves as the text baseline, measured from the top.
		g.drawString(label, offset, lineHeight);
	}
}
