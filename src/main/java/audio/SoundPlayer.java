/*
 * Sound output over numbered rows of a loaded bank: playing from the start or a position,
 * stopping, fading, muting, gain and position queries.
 */
package audio;

public interface SoundPlayer {

	void stopAll();

	void fadeOutAll();

	void tickFades();

	
	void setGain(int row, int gain);
	void play(int row);
	
	
	/**
	 * isPlaying gives a yes/no test; getPosition returns the playing row's position.
	 */
	boolean isPlaying(int row);
	int getPosition(int row);

	void reset();
	void playFrom(int row, int position);
	void setMuted(boolean muted);
	void loadBank(int bankId);

	void fadeOut(int row);
	void reload(int row);
}
