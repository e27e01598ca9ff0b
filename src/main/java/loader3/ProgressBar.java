/*
 * Draws a bar filled in the done colour up to the current value's share of the maximum and in the
 * other colour beyond it; the setters repaint only on a change.
 */
package loader3;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

class ProgressBar
	extends Component {
	private static final long serialVersionUID = 1L;
	private Color colourDone;
	private Color colourNotDone;
	private int curVal = 0;
	private int maxVal = 0;

	ProgressBar(Color completeCol, Color notCompleteCol, int max) {
		colourDone = completeCol;
		colourNotDone = notCompleteCol;
		maxVal = max;
	}

	public void setValue(int val) {
		if (val != curVal) {
			// Values above the maximum are clamped.
			if (val > maxVal)
				val = maxVal;
			curVal = val;
			repaint();
		}
	}

	public int getMaxValue() {
		return maxVal;
	}

	public void setMaxValue(int max) {
		if (max != maxVal) {
			maxVal = max;
			repaint();
		}
	}

	@Override
	public void paint(Graphics g) {
		Dimension size = getSize();
		// For example, curVal 30, maxVal 120 and width 200 give x = 50.
		int x = (int) ((float) curVal / maxVal * size.width);

		g.setColor(colourNotDone);
		g.fillRect(x, 0, size.width - x, size.height);

		g.setColor(colourDone);
		g.fillRect(0, 0, x, size.height);
	}
}
