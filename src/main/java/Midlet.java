/*
 * Runs one GameCanvas on its own thread, created at the first startApp, with later startApp calls
 * resuming it and pauseApp hiding it; destroyApp stops it before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	private static GameCanvas engine;
	private static Thread gameThread;

	public Midlet() {
		engine = new GameCanvas(this);
	}

	protected final void destroyApp(boolean unconditional) {
		if (gameThread != null) {
			try {
				GameCanvas.stop();
				// Polls every 200 ms until the loop reports it has stopped, so the references are
				// cleared only after that.
				while (GameCanvas.isRunning()) {
					Thread.sleep(200);
				}
				gameThread = null;
				engine = null;
			} catch (Exception e) {
			}
		}
		notifyDestroyed();
	}

	protected final void pauseApp() {
		if (gameThread == null) {
			return;
		}
		engine.hideNotify();
	}

	protected void startApp() {
		if (gameThread == null) {
			engine = new GameCanvas(this);
			gameThread = new Thread(engine);
			gameThread.start();
		} else {
			engine.showNotify();
		}
	}
}
