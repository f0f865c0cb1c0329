/*
 * Plays sounds by resource id, plainly or with volume, pan, rate and a wait before the next sound.
 */
package talnotec.cueBrain.Teacher;

public interface ISoundPlayer
{
	public void endSound();

	public boolean play(int soundResourceId);

	public boolean playEx(int soundResourceId, float volume, float pan, float rate, long millisecondsBeforeNextSound);
}
