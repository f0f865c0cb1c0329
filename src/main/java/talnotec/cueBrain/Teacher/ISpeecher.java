/*
 * Speaks elements of a cue line, at once or through a queue, and canSpeak reports whether one can
 * be spoken; Type picks the voice, and switches control native and custom-cue speech.
 */
package talnotec.cueBrain.Teacher;

public interface ISpeecher
{
	public static enum Type
	{
		Elf,
		Woman,
		Man,
		Ogre
	}

	public boolean canSpeak(CueLine cueLine, CueLine.CueElement cueElement, boolean isSkipCountdown);
	public void cancel();
	public void end();
	public void enqueue(CueLine cueLine, CueLine.CueElement cueElement, boolean isSkipCountdown);
	public void setSpeakCustomCues(boolean value);
	public void setSpeakNative(boolean value);
	public void setType(Type value);
	public void speak(CueLine cueLine, CueLine.CueElement cueElement, boolean isSkipCountdown);
}
