package talnotec.cueBrain.Teacher;

public interface ISoundPlayer
{
	public void endSound();

	public boolean play(int soundResourceId);

	public boolean playEx(int soundResourceId, float leftVolume, float rightVolume, float rate, long invertAmountMilliseconds);
}
