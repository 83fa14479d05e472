package engine;

import app.host.GameActivity;

import java.io.InputStream;
import java.util.Timer;

/**
 * An abstract class that encapsulates the game loop, including processing input,
 * updating game state, frame timing, etc. This class is intended to be extended
 * for specific game implementations.
 */
public abstract class GameLoop implements Runnable {
	
	private static GameLoop current;
	
	
	/**
	 * Written from host callbacks and read by the loop thread, hence volatile.
	 */
	private volatile boolean running;
	private volatile boolean paused;
	
	private volatile boolean finished;
	
	private long pausedTime;
	/** the bridge that owns this loop */
	private GameBridge bridge;

	private Thread thread;

	/** the number of frames the game loop has rendered */
	private int frameCount;

	private Timer timer;

	/**
	 * Two frame-count timers and two deadline timers, indexed by tid 0 or 1. A value of -1 marks a
	 * timer that has fired. Frame counts start at 0, so each frame timer fires once on the first
	 * frame.
	 */
	private int[] timerCounts = new int[2];
	private long[] timerDeadlines = new long[2];
	private int frameDuration;
	private int frameDelta;
	private long lastFrameTime;
	private int last_framedurations;
	private int last_frametimes;
	private int frame_rate_display;
	private int logic_rate_display;
	private int frame_times_average;
	private int frame_durations_average;

	public GameLoop() {
		// The most recently constructed loop becomes the one getCurrent() returns.
		current = this;
	}

	
	
	
	/**
	 * This method is responsible for processing input for the current frame.
	 */
	protected abstract void processInput();


	/**
	 * Called before the loop thread is started.
	 */
	protected abstract void init();

	/**
	 * Updates the game state for the current frame.
	 */
	protected abstract void update();

	/**
	 * Interface method for deciding what to do when a timer event occurs on the
	 * GameLoop. Subclasses should determine specifically what to do with the timer ID
	 * passed in within their implementation.
	 * 
	 * @param tid
	 *            the timer ID causing the event
	 */
	protected void onTimerExpired(int tid) {
	}

	/**
	 * Called when the loop thread starts, before the first frame.
	 */
	protected void onStart() {
	}

	/**
	 * Called at the starting of each frame render
	 */
	protected void onFrameBegin() {
	}

	/**
	 * Called at the end of each frame render
	 */
	protected void onFrameEnd() {
	}

	public static void clearCurrent() {
		current = null;
	}
	
	
	
	/**
	 * Called after the loop has stopped running.
	 */
	protected void cleanup() {
		// Runs on the loop thread after run() leaves its loop. It clears the static current and
		// then asks the bridge to exit the app.
		finished = true;
		thread = null;
		timer = null;

		current = null;

		if(this.bridge!=null){
		this.bridge.exitApp();	    	    
		this.bridge=null;
		}
	}

	/**
	 * Runs a single frame: timers, input and update, then sleeps so that a
	 * frame takes roughly 40 milliseconds, and updates the rate statistics.
	 */
	protected final void runFrame() {
		// Record the current system time at the start of the frame
		final long frameStartTime = currentTimeMillis();

		// Invoke the onFrameBegin() method, notifying subclass implementations of
		// the beginning of the frame's execution
		onFrameBegin();

		// Exceptions from timers, input and update are swallowed. onFrameBegin and onFrameEnd run
		// outside this try, so their exceptions end run() before cleanup().
		try {
			// Handle the processing of timers for the frame
			tickTimers();
			processInput();
			update();			
			
		} catch (final Exception e) {
			// Errors in a frame are ignored so the loop keeps running.
		}

		// Invoke the onFrameEnd() method, notifying subclasses of the ending of a
		// frame
		onFrameEnd();

		// Record the value of the current time in milliseconds
		final long frameEndTime = currentTimeMillis();

		// Increment the number of frames rendered for this animation
		++this.frameCount;

		// Calculate the time it took for the frame and store as "frameDuration"
		this.frameDuration =
				(int) Math.abs(frameEndTime - frameStartTime);

		this.last_framedurations += this.frameDuration;

		// If the frame took less than 40 milliseconds, sleep for the rest
		sleepMillis (Math.max (0, 40 - frameDuration));
		// Calculate the number of milliseconds between the beginning the last
		// frame,
		// and the beginning of the current frame.
		final long now = currentTimeMillis();
		this.frameDelta = (int) (now - lastFrameTime);

		this.lastFrameTime = now;
		this.last_frametimes += this.frameDelta;

		// Update the rates every 8 frames.
		if ((frameCount & 0x7) == 0) {
			// 40 ms frames give 1024 / 40 = 25 after integer division.
			this.last_frametimes /= 8;
			this.last_framedurations /= 8;
			// Avoid a division by zero below.
			if (this.last_frametimes <= 0) {
				this.last_frametimes = 1;
			}

			if (this.last_framedurations <= 0) {
				this.last_framedurations = 1;
			}

			// Rates are fixed-point values: 1024 divided by the time in
			// milliseconds per frame.
			this.frame_rate_display = 1024 / this.last_frametimes;
			this.logic_rate_display = 1024 / this.last_framedurations;
			this.frame_times_average = this.last_frametimes;
			this.frame_durations_average = this.last_framedurations;
			// The next 8 frames are summed from zero.
			this.last_frametimes = 0;
			this.last_framedurations = 0;
		}
	}
	
	public final long elapsedTime(){
		return    currentTimeMillis() - pausedTime;
	}
	
	/**
	 * Has the same effect as requestPause. Both set the flag under the lock that unpause uses.
	 */
	public final void pause() {
		
			
	
		synchronized (this){
			paused=true;
		}
		

	}
	
	
	public synchronized void  requestPause(){
		
		
		paused=true;

	}
	
	

	public void resume() {
		unpause();
		
	}

	/**
	 * Clears running, wakes a loop waiting while paused so that it ends, and sleeps briefly.
	 */
	public void stop() {
		running = false;
		synchronized (this){
			notifyAll();
		}
		sleepMillis(10L);
	}
	
	/**
	 * A wakeup leads to continue, so running and paused are checked again before any frame runs.
	 * Both hooks are called on the loop thread.
	 */
	@Override
	public final void run() {
		running = true;
		// The first frame's delta is measured from the thread's start.
		lastFrameTime = currentTimeMillis();
		onStart();
		while (running) {
			if(paused){
			long startwaitTime = currentTimeMillis();
			bridge.onPauseHook();
			
			synchronized (this){
				 try {
					// Checked under the monitor, so a stop or unpause just before cannot be missed.
					if (running && paused)
						wait();
				}  catch (InterruptedException e) {					
				}				
			    bridge.onResumeHook();
			}
		
			// Time spent paused does not count towards the elapsed time.
			pausedTime = pausedTime+ currentTimeMillis() - startwaitTime;
			continue;
			}
			runFrame();
		}
		cleanup();
	}

	public final boolean isPaused (){
		return paused;
	}
	
	/**
	 * Notifies under the same monitor run() waits on, so a waiting loop wakes. It does nothing if
	 * the loop is not paused.
	 */
	public final void unpause(){
		
		
		synchronized (this){
			if(paused){
				paused =false;
				
				notifyAll(); 
			}
		}

	}

	

	/**
	 * Get the GameBridge used by this GameLoop
	 * 
	 * @return the bridge the game loop is attached to
	 */
	public GameBridge getBridge() {
		return bridge;
	}

	/**
	 * Get the current instance of the GameLoop
	 * 
	 * @return the current instance of the GameLoop, or null
	 */
	public static final GameLoop getCurrent() {
		return current;
	}

	/**
	 * GETTER METHOD - Return the number of frames executed so far
	 * 
	 * @return an <code>int</code> representing the current frame
	 */
	public int getFrameCount() {
		return this.frameCount;
	}

	/**
	 * GETTER METHOD - Return the current frame rate
	 * 
	 * @return an <code>int</code> representing the fixed-point frame rate
	 */
	public final int getFps() {
		return this.frame_rate_display;
	}

	/**
	 * Return the current logic rate rate.
	 * 
	 * @return an <code>int</code> representing the current fixed-point logic
	 *         rate, containing 10 decimal places.
	 */
	public final int getLogicRate() {
		return this.logic_rate_display;
	}

	/**
	 * Frame timers are visited as tid 1, then 0. onTimer gets event 1 with the remaining count on
	 * each tick, and event 2 when the count reaches zero.
	 */
	private void tickTimers() {
		int statCount = 2;
		do {
			// Identify the ID of each timer by the loop iteration:
			final int tid = --statCount;

			// If a frame-based timer is active, count down the number of
			// remaining
			// frames:

			int count = timerCounts[tid];

			if (count > 0) {
				// Notify the subclass of the tick and decrement the count.
				--timerCounts[tid];
				onTimer(tid, 1, count - 1);
			} else if (count == 0) {
				// Fire the timer and set the count to -1 to mark it finished
				--timerCounts[tid];
				onTimer(tid, 2, 0);
			}
		} while (statCount > 0);

		long monotonicTime = this.elapsedTime();
		// A deadline of 0 or less means not armed, so only timers set through setTimer can expire
		// here.
		statCount = 2;
		do {
			final int tid = --statCount;
			final long deadline = timerDeadlines[tid];

			if ((deadline > 0) && (monotonicTime >= deadline)) {
				timerDeadlines[tid] = -1;
				onTimerExpired(tid);
			}
		} while (statCount > 0);

	}

	protected void onTimer(int tid, int event, int countLeft) {

	}


	/**
	 * Access the current time on this device, in milliseconds.
	 * @return the current time on this device, in milliseconds.
	 */
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * A zero or negative time yields instead of sleeping. An interrupt ends the sleep early
	 * without being reported.
	 */
	public static void sleepMillis(final long milliseconds) {
		if (milliseconds <= 0L) {
			Thread.yield();
		} else {
			try {
				Thread.sleep(milliseconds);
			} catch (InterruptedException _e) {
			} finally {
			}
		}
	}
	
	/**
	 * Returns null on any failure, such as an unknown class, no accessible no-argument
	 * constructor, or an exception in the constructor.
	 */
	public static Object instantiate(String className) {
		Object instance = null;

		try {
			final Class clazz = Class.forName(className);
			instance = clazz.newInstance();
		} catch (final Exception e) {

		}
		return instance;
	}



	/**
	 * @return whether the loop is running
	 */
	public final boolean isRunning() {
		return running;
	}


	/**
	 * Arm a time-based timer to expire after the given number of milliseconds
	 * of elapsed (unpaused) time.
	 * 
	 * @param tid
	 *            the ID of the timer
	 */
	public final void setTimer(int tid, int duration) {
		// The deadline is in elapsedTime() terms, so time spent paused does not count toward it.
		timerDeadlines[tid] = elapsedTime() + duration;
	}

	/**
	 * Return whether or not a timer has expired.
	 * 
	 * @param tid
	 *            the timer ID
	 * @return whether or not the timer has expired
	 */
	public final boolean isTimerExpired(int tid) {
		// Only a timer that has fired (-1) reads as expired. A timer that was never armed (0) or
		// is still pending returns false.
		if (timerDeadlines[tid] < 0)
		{
			return true;
		}

		return  false;
	}

	/**
	 * Associate the class with the Game Bridge and start the loop thread
	 * 
	 * @param loopBridge
	 *            the bridge to be associated with the loop
	 */
	public void attach(GameBridge loopBridge) {
		bridge = loopBridge;
		startThread ();
		
		
	}
	
	/**
	 * Start the thread running on the loop
	 */
	public void startThread() {
			// init() runs on the calling thread before the loop thread starts, so it completes
			// before onStart().
			init();
			thread = new Thread(this);
			thread.start();
		

	}
	
	public InputStream openAsset(String name){
		return GameActivity.openRawResource(name);
		}
	
}
