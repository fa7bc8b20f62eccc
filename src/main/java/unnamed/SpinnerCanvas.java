/*
 * Draws a circle with two opposite filled quarter-arcs and an optional line of text centred at the
 * bottom. The constructor starts a Timer that runs SpinnerTask every interval ms. Each run
 * advances angle and repaints, and setText stores new text and repaints.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SpinnerCanvas extends Canvas implements StatusListener
{
	private String text;
	private int angle, period, interval;
	private int width, height, x, y, diameter;
	private int foreground, background;
	private Font font;

	public SpinnerCanvas(int foreground, int background)
	{
		this.foreground = foreground;
		this.background = background;

		this.angle = 0;
		this.period = 36;
		this.interval = 100;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		width = getWidth();
		height = getHeight();

		// At this point diameter is still 0, so on a 240x320 screen x=120 and y=160, diameter
		// becomes 120, and then x=60 and y=100.
		x = (width-diameter)/2;
		y = (height-diameter)/2;
		diameter = Math.min(x, y);

		x = x-(diameter/2);
		y = y-(diameter/2);

		SpinnerTask timerTask = new SpinnerTask();
		Timer timer = new Timer();
		timer.schedule(timerTask, 0, interval);
	}

	public void setText(String s)
	{
		text = s;
		repaint();
	}

	public void paint(Graphics g)
	{
		// With period 36, each step subtracts 10 degrees, so angle 9 gives -90 and the arcs turn
		// clockwise.
		int start_angle = -(angle*360/period);

		g.setColor(background);
		g.fillRect(0, 0, width, height);

		g.setColor(foreground);
		g.drawArc(x, y, diameter, diameter, 0, 360);
		g.fillArc(x, y, diameter, diameter, 90+start_angle, 90);
		g.fillArc(x, y, diameter, diameter, 270+start_angle, 90);

		if (text != null)
		{
			g.setFont(font);
			g.drawString(text, width/2, height, Graphics.BOTTOM|Graphics.HCENTER);
		}
	}

	/**
	 * Turns the spinner on by one step, modulo its period, each time the timer runs it.
	 */
	private class SpinnerTask extends TimerTask
	{
		public void run()
		{
			angle = (angle + 1) % period;
			repaint();
		}
	}
}
