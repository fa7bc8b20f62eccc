/*
 * Shows a full-screen splash, a light blue fill with an image centred on it, while a background
 * thread waits about three seconds in 100 ms steps and then calls startWorkers. A key press cuts
 * the wait short, and a setup failure shows an error alert and calls startWorkers at once.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import almedor.almeDor;

public class SplashCanvas extends Canvas implements Runnable
{
	private almeDor twitter;
	private Thread thread;
	private Image splashImage;
	private int elapsed = 0;
	private int width;
	private int height;
	private int centerX;
	private int centerY;
	
	public SplashCanvas(almeDor twitter)
	{
		this.twitter = twitter;
		try {
			setFullScreenMode(true);
	        // Screen size is fixed rather than queried, so the image centre is 88, 104.
	        width = 176;
	        height = 208;
	        centerX = width / 2;
	        centerY = height / 2;
			splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
			almeDor.showAlert("Error", e.getMessage(), AlertType.ERROR, Alert.FOREVER, this);
			twitter.startWorkers();
		}
		thread = new Thread(this);
		thread.start();
	}
	
	protected void keyPressed(int keyCode) {
		// Any value above 3000 ends the loop in run at its next check, within one 100 ms sleep.
		elapsed = 3100;
	}

	public void paint(Graphics g) {
    	g.setColor(0xa6e2f1);
    	g.fillRect(0, 0, width, height);
    	if (splashImage != null) {
    		g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    	}
    }
	
	public void run() {
		elapsed = 0;
		while (elapsed <= 3000) {
			try { Thread.sleep(100); } catch (InterruptedException ie) { }
			elapsed += 100;
		}
		twitter.startWorkers();
	}
	
}
