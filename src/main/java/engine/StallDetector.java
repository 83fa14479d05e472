/*
 * Runs a polling loop every 100 ms; when lastTick minus lastFrame is positive, it stores that gap
 * in maxStall and requests a game pause.
 */
package engine;

public class StallDetector implements Runnable {
	public static volatile long maxStall; // last measured stall duration
	public static void resetMaxStall() {maxStall=0;}
	
	public volatile boolean running;
	public volatile long lastTick,lastFrame;
	
	
	/**
	 * Construction starts the loop on a new thread at once; setting running to false ends it after
	 * the current sleep.
	 */
	public StallDetector() {
		new Thread(this).start();
	}


	public void run() {
		running=true;
		lastTick=lastFrame=System.currentTimeMillis();
		while (running) {
			lastTick=System.currentTimeMillis();
			try{Thread.sleep(100);}catch (InterruptedException e) {}
			long howLong=(lastTick-lastFrame);
			if (howLong>0) {
				maxStall=howLong;
				// record the stall and pause the game
				GameCanvas.instance().requestPause();
			}
			lastFrame=lastTick;
		}
	}
}
