/*
 * Tracks song time against a chart of notes and turns hits, misses and stray taps into score,
 * combo, energy and volume. Each note is a nine-int record in notes, at note number times 9.
 * updateNotes copies records that come within the load horizon into the 64-slot activeNotes ring,
 * adding a hit time in ms and the source index so setNoteState can write state back to both
 * copies. update or setTime sets the clock, recomputes beatPosition and then scans the ring for
 * overdue notes. writeState and readState save and restore the same fields in the same order.
 */
package app.core;

import audio.SoundPlayer;
import collections.RingBuffer;
import engine.ResourceStore;
import render3d.math.FixedMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BeatTracker
{

    /**
     * Only the cycle indices and lastNoteIndex are set; every other field keeps its Java default
     * until readState fills it.
     */
    public BeatTracker()
    {
        cycleIndices = new int [2];
        lastNoteIndex = -1;
    }

    public BeatTracker(int songId, int trackId, boolean soundOn, int volume)
    {
        cycleIndices = new int [2];
        lastNoteIndex = -1;
        this.soundOn = soundOn;
        this.songId = songId;
        // One row per note; notes is a copy of the resource ints, so note state changes go to this
        // copy.
        noteCount = ResourceStore.getBaseHeight(trackId);
        int [] resourcedata = ResourceStore.getInts(trackId);
        notes = new int[resourcedata.length];
        System.arraycopy(resourcedata, 0, notes, 0, resourcedata.length);
        // link each referenced note back to the note that points at it
        int offset = 0;
        for (int index = 0; index < noteCount; index++)
        {
            // Field 3 is the forward link, negative for none: if note 2 has field 3 = 5,
            // notes[5*9+4] becomes 2.
            int noteIdx = notes[offset + 3];
            if (noteIdx >= 0)
                notes[noteIdx * 9 + 4] = index;
            offset += 9;
        }
        // The tempo cell has 20 fractional bits: a cell of 125829120 is 120 bpm, giving
        // beatLengthMs 500.
        float bpm = (float)ResourceStore.getCell(346, songId, 1) / (float)(1 << 20);
        offsetMs = (float)ResourceStore.getCell(346, songId, 2);
        beatLengthMs = 60000F / bpm;
        // Sixty-four nine-int slots are allocated up front and reused by updateNotes through
        // advance().
        activeNotes = new RingBuffer(64, true);
        int i = 0;
        for (; i < 64; i++)
            activeNotes.set(i, new int[9]);

        timeOffset = 0L;
        startTime = 0L;
        this.volume = volume;
        energy = 51200;
    }

    /**
     * With 500 ms beats and offset 100, 1350 ms gives 2.5; times before the offset give 0.
     */
    public static float beatForTime(int songId, long timeMs)
    {
        float bpm = (float)ResourceStore.getCell(346, songId, 1) / (float)(1 << 20);
        float timeDiff = timeMs-ResourceStore.getCell(346, songId, 2);
        float bLength = 60000F / bpm;
        return Math.max(0.0F, timeDiff / bLength);
    }

    /**
     * The last note's field 0 is in 64ths of a beat and is divided by 64 with integer division, so
     * 200 becomes beat 3, which is 1600 ms at 500 ms beats with offset 100.
     */
    public static int timeForBeat(int songId, int trackId)
    {
        float bpm = (float)ResourceStore.getCell(346, songId, 1) / (float)(1 << 20);
        int beatOffset = ResourceStore.getCell(346, songId, 2);
        float beatLength = 60000F / bpm;
        return (int)(beatLength * (ResourceStore.getCell(trackId, ResourceStore.getBaseHeight(trackId) - 1, 0) / 64)) + beatOffset;
    }
    
    /**
     * With sync the music position is taken as song time and startTime is moved to match it;
     * without sync, song time is currentTime minus that stored startTime.
     */
    private void syncClock(SoundPlayer sound, long currentTime, boolean sync)
    {
        if (sync)
        {
            int musicTime = sound.getPosition(0);
            startTime = currentTime - musicTime;
            setTime(musicTime);
            return;
        }
        setTime(currentTime - getStartTime());
    }

    /**
     * The index advances before playing, so calls rotate through the row starting from its second
     * id; with sound off the index does not move.
     */
    private void playCycledSound(int i)
    {
        if (soundOn)
        {
            cycleIndices[i] = (1 + cycleIndices[i]) % soundIds[i].length;
            int j = soundIds[i][cycleIndices[i]];
            engine.GameCanvas.instance().playSound(j);
        }
    }

    public long getStartTime()
    {
        return startTime;
    }

    /**
     * 300 points per second, truncated: 50 ms gives 15, multiplied by one plus the combo level.
     */
    public void addPlayTime(int i)
    {
        totalTime += i;
        int i1 = 300 * i / 1000;
        score += i1 + i1 * getComboLevel();
    }

    public void setTime(long l)
    {
        int i = (int)l;
        timeMs = i;
        beatPosition = Math.max(0.0F, ((float)i - offsetMs) / beatLengthMs);
        seconds = (float)timeMs / 1000F;
        checkMissedNotes();
    }

    /**
     * Shifts startTime so that later unsynced updates continue from the saved timeOffset.
     */
    public void restoreOffset(SoundPlayer sound, long currentTime)
    {
        startTime = currentTime - timeOffset;
        sound.playFrom(0, (int)timeOffset);
    }

    /**
     * Clock first, then loading, then miss checks, so notes loaded in this call are checked
     * against the new time.
     */
    protected void update(SoundPlayer sound, long currentTime, boolean sync)
    {
        syncClock(sound, currentTime, sync);
        updateNotes();
        checkMissedNotes();
    }

    /**
     * Must read in exactly the order writeState writes.
     */
    protected void readState(DataInputStream stream)
        throws IOException
    {
        timeMs = stream.readInt();
        seconds = stream.readFloat();
        beatLengthMs = stream.readFloat();
        beatPosition = stream.readFloat();
        offsetMs = stream.readFloat();
        songId = stream.readInt();
        noteCount = stream.readInt();
        notes = (int[])ResourceStore.readObject(stream);
        nextNoteIndex = stream.readInt();
        startTime = stream.readLong();
        timeOffset = stream.readLong();
        notesDone = stream.readInt();
        misses = stream.readInt();
        strayTaps = stream.readInt();
        score = stream.readInt();
        volume = stream.readInt();
        hitsTotal = stream.readInt();
        energy = stream.readInt();
        combo = stream.readInt();
        streak = stream.readInt();
        perfectStreak = stream.readInt();
        deviationSum = stream.readInt();
        lastNoteIndex = stream.readInt();
        activeNotes = RingBuffer.load(stream);
        soundOn = stream.readBoolean();
    }

    protected void writeState(DataOutputStream stream)
        throws IOException
    {
        stream.writeInt(timeMs);
        stream.writeFloat(seconds);
        stream.writeFloat(beatLengthMs);
        stream.writeFloat(beatPosition);
        stream.writeFloat(offsetMs);
        stream.writeInt(songId);
        stream.writeInt(noteCount);
        ResourceStore.writeInts(stream, notes, 0, notes.length);
        stream.writeInt(nextNoteIndex);
        stream.writeLong(startTime);
        stream.writeLong(timeOffset);
        stream.writeInt(notesDone);
        stream.writeInt(misses);
        stream.writeInt(strayTaps);
        stream.writeInt(score);
        stream.writeInt(volume);
        stream.writeInt(hitsTotal);
        stream.writeInt(energy);
        stream.writeInt(combo);
        stream.writeInt(streak);
        stream.writeInt(perfectStreak);
        stream.writeInt(deviationSum);
        stream.writeInt(lastNoteIndex);
        activeNotes.save(stream);
        stream.writeBoolean(soundOn);
    }

    /**
     * Volume only rises when a hit leaves energy above 61440 and only falls when a penalty leaves
     * it below 20480; the result is always clamped to 0..1024.
     */
    public void adjustVolume(boolean increase)
    {
        if(!increase || energy <= 61440){
        	if(!increase && energy < 20480){
        		if(volume < 204){
        			// The drop scales with volume and is at least 5: volume 102 drops by 20,
        			// volume 50 by 9.
        			int i = Math.max(5, (volume << 10) / 204 * 40 >> 10);
        			volume -= i;
        		}
        		else {        			
        			volume -= 40;
        		}
        	}
        }
        else {        	
	        if (volume > 614)
	        {
	            // The rise shrinks toward the top: volume 615 gains 9, volume 1024 gains 1.
	            int i = 0x400 - ((volume - 614 << 10) / 410 * 921 >> 10);
	            int j = i * 10 >> 10;
	            volume = volume + j;
	        } else
	        {
	            volume = 10 + volume;
	        }
        }
        volume = FixedMath.clamp(volume, 0, 1024);
    }

    /**
     * Field 7 locates the master record, so the ring and the chart hold the same state.
     */
    public void setNoteState(int note[], int state)
    {
        note[6] = state;
        notes[note[7] * 9 + 6] = state;
    }

    public int getLoadHorizon()
    {
        return 179 + getScrollPosition();
    }

    public int getNoteValue(int noteIndex, int valueIndex)
    {
        return notes[9 * noteIndex + valueIndex];
    }

    /**
     * Deviations within 25 either way count as perfect; beyond that the excess goes into
     * deviationSum and cuts points: -60 leaves 35, worth 100 - 14 = 86, times one plus the combo
     * level. Action 77 marks perfect, 76 a negative deviation and 75 a positive one.
     */
    public void registerHit(int deviation)
    {
        notesDone = 1 + notesDone;
        streak = 1 + streak;
        combo = Math.min(90, 1 + combo);
        int _dev = Math.max(0, Math.abs(deviation) - 25);
        deviationSum = _dev + deviationSum;
        if (_dev == 0)
        {
            perfectCount = 1 + perfectCount;
            perfectStreak = 1 + perfectStreak;
            ((GameCanvas)GameCanvas.getCurrent()).handleAction(77);
        } else
        {
            perfectStreak = 0;
            ((GameCanvas)GameCanvas.getCurrent()).handleAction(deviation <= 0 ? 76 : 75);
        }
        int _extraScore = 100 - _dev * 70 / 175;
        score += _extraScore + _extraScore * getComboLevel();
        // Each hit adds 5120 energy, capped at 102400.
        energy = Math.min(0x19000, 0x1400 + energy);
        hitsTotal = 1 + hitsTotal;
        adjustVolume(true);
    }

    protected void updateNotes()
    {
        int loadHorizon = getLoadHorizon();
        // 128 units is two beats behind the scroll position.
        int minBeat = -128 + getScrollPosition();
        RingBuffer ntBuffer = activeNotes;
        // drop active notes that have scrolled out of view
        for (int i = 0; i < ntBuffer.size(); i++)
        {
            int note[] = (int[])ntBuffer.get(0);
            // Only the head is tested, so a head whose linked note is still in range stays and
            // keeps every later note in the ring.
            if (note[0] >= minBeat)
                break;
            int linkedNote = note[3];
            if (linkedNote >= 0)
            {
                if (getNoteValue(linkedNote, 0) < minBeat)
                    ntBuffer.remove();
            } else
            {
                ntBuffer.remove();
            }
        }

        int notesHeight = noteCount;
        int nextNote = nextNoteIndex;
        int j = nextNote;
        // Loading stops at the first note past the horizon, which relies on the chart being in
        // beat order; state-4 notes are skipped without taking a slot.
        while (j < notesHeight)
        {
            if (notes[9 * j + 6] == 4)
            {
                j++;
                continue;
            }
            int nBeat = notes[9 * j + 0];

            if (nBeat > loadHorizon)
                break;
            int loadHits[] = (int[])ntBuffer.advance();
            System.arraycopy(notes, 9 * j, loadHits, 0, 9);
            // At 500 ms beats and offset 100, beat value 128 gives a hit time of 1100 ms.
            loadHits[5] = (int)(beatLengthMs * (float)nBeat / 64F + offsetMs);
            loadHits[7] = j++;
        }

        nextNoteIndex = j;
    }

    public void applyPenalty(int penalty)
    {
        combo = 0;
        streak = 0;
        perfectStreak = 0;
        // The penalty is out of 1024: 819 turns energy 51200 into 40950.
        energy = penalty * energy >> 10;
        hitsTotal = 0;
        adjustVolume(false);
    }

    protected void checkMissedNotes()
    {
        RingBuffer buffer = activeNotes;
        int bufferLength = buffer.size();
        for (int i = 0; i < bufferLength; i++)
        {
            int note[] = (int[])buffer.get(i);
            int hitTime = note[5];
            // Unhit notes more than 200 ms late are marked missed and penalised.
            if (note[6] == 0 && timeMs - 200 > hitTime)
            {
                // State 3 stops later scans from counting this note again, since only state 0
                // qualifies.
                setNoteState(note, 3);
                onMiss();
                ((GameCanvas)GameCanvas.getCurrent()).handleAction(GameCanvas.packPair(74, note[1]));
            }
        }

    }

    public int getScrollPosition()
    {
        // 2.5 beats gives 160.
        return (int)(64D * (double)beatPosition);
    }

    /**
     * Combo 37 gives step 7 and level 3; combo is capped at 90, so the level is 0 to 9.
     */
    public int getComboStep()
    {
        return combo % 10;
    }

    public int getComboLevel()
    {
        return combo / 10;
    }

    public void onMiss()
    {
        misses = 1 + misses;
        playCycledSound(1);
        applyPenalty(819);
    }

    public void onStrayTap()
    {
        strayTaps = 1 + strayTaps;
        playCycledSound(0);
        applyPenalty(614);
    }

    /**
     * Result is four beats plus the current phase in the beat, and the gap to timeMs is stored in
     * timeOffset, which never shrinks: at 500 ms beats, offset 0 and time 3200 this returns 2200
     * with timeOffset 1000; had timeOffset already been 1200 it returns 2000.
     */
    public int getSyncedTime()
    {
        long newTime = (long)(beatLengthMs * 4F) + (long)(((long)timeMs - offsetMs) % beatLengthMs);
        long timeDiff = (long)timeMs - newTime;
        if (timeDiff < timeOffset)
        {
            newTime += timeDiff - timeOffset;
            timeDiff = timeOffset;
        }
        timeOffset = timeDiff;
        return (int)newTime;
    }

    public int getRating()
    {
        // Each unhit note counts 175 plus the hits' excess deviation, averaged per note: 100
        // notes, 90 hit, deviationSum 500 gives 22; no notes gives -1.
        return noteCount > 0 ? ((noteCount - notesDone) * 175 + deviationSum) / noteCount : -1;
    }

    public int timeMs;
    public float seconds;
    public float beatLengthMs;
    public float beatPosition;
    public float offsetMs;
    public int songId;
    public int noteCount;
    /**
     * Per note: 0 beat in 64ths, 3 linked note, 4 back link, 6 state; ring copies also hold 5 hit
     * time in ms and 7 source index.
     */
    public int notes[];
    public int nextNoteIndex;
    /**
     * Wall-clock ms at which song time zero falls.
     */
    private long startTime;
    public long timeOffset;
    public RingBuffer activeNotes;
    public int notesDone;
    public int combo;
    public int streak;
    public int perfectStreak;
    public int misses;
    public int strayTaps;
    public int score;
    public int perfectCount;
    public int hitsTotal;
    public int totalTime;
    protected int deviationSum;
    public int volume;
    public int energy;
    private int cycleIndices[];
    private int lastNoteIndex;
    /**
     * Row 0 is cycled on stray taps, row 1 on misses.
     */
    private static final int soundIds[][] = {
        {
            10, 11, 12, 13
        }, {
            6, 7, 8, 9
        }
    };
    private boolean soundOn;
}
