package engine;

import app.host.ActivityBase;

/**
 * Host bridge that creates the GameLoop and forwards pause, resume and
 * shutdown requests to it.
 */
public class GameBridge extends ActivityBase {

	private static GameLoop loop;

	/**
	 * Lets the next onStart create a fresh loop.
	 */
	public static void reset(){
		loop=null;
		
	}
	@Override
	protected void onStart() {
	      // The first start creates the loop and starts its thread through attach. Later starts
	      // only wake the existing loop.
	      if(loop==null){
			loop =GameCanvas.createGameLoop();
			loop.attach(this);
	      }
	      else{
	    	  loop.unpause();
	      }
	}
	@Override
	protected void onStop() {	    	    
		// Only sets the pause flag. The loop thread blocks at its next pause check.
		GameLoop current = GameLoop.getCurrent();
		if (null != current )
			current.requestPause ();
	}
	@Override
	protected void onDestroy(boolean unconditional) {
		// Stops the loop whatever the value of unconditional. Dropping the reference makes the
		// next onStart build a new loop.
		GameLoop current = GameLoop.getCurrent();
		if (null != current ){
			current.stop();
			Thread.yield();
		}
		loop = null;
		Thread.yield();
	}
	
}
