package unnamed;

import java.util.TimerTask;

/**
 * Turns a SpinnerCanvas on by one step, modulo its period, each time the timer runs it.
 */
class SpinnerTask extends TimerTask
{
	private final SpinnerCanvas canvas;

	SpinnerTask(SpinnerCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void run()
	{
		SpinnerCanvas.setAngle(canvas, (SpinnerCanvas.getAngle(canvas) + 1) % SpinnerCanvas.getPeriod(canvas));
		canvas.repaint();
	}
}
