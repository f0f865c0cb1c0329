/*
 * Serves skin drawables per element kind. init registers each kind's drawable resources in a
 * DrawableServer under keys 0, 1, 2 and so on. get maps any int key onto one of them by absolute
 * value modulo the count, so the same key always picks the same variant.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.DrawableServer;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * @note "Skin" used here refers to the look and feel given by
 * the drawables served for each kind of element.
 */
public class SkinServer
{
	private static final UnusedFull	m_unusedFull = null;
	private static final UnusedDebug m_unusedDebug = null;
	private static final Unused m_unused = null;

	public enum Which
	{
		Cue,
		Answer,
		CueNotSelectable,
		AnswerNotSelectable,
		Wrong,
		Button,
		Progress,
		ProgressGhost
	};
	
	/**
	 * Holds only the kinds that init registered. Progress and ProgressGhost get no drawables, so
	 * get returns null for them.
	 */
	private HashMap<Which,DrawableServer>
		m_serversByWhich = new HashMap<Which,DrawableServer>();
	
	public SkinServer(Resources resources)
	{
		init(resources);
	}

	/**
	 * Returns the index unchanged; the text length is ignored.
	 */
	public int adjustHashIndexBasedOnTextLength(
			
			int currentHashIndex,
			
			@SuppressWarnings("unused")
			int textLength
			)
	{
		return currentHashIndex;
	}
	
	
	@SuppressWarnings("boxing")
	public Drawable get(Which which, int safeKey)
	{
		Drawable drawable = null;
		
		DrawableServer server = m_serversByWhich.get(which);
		if (server != null)
		{
			int size = server.size();
			int key = safeKey;
			// For example, with the four Answer drawables, a key of -7 becomes 7, and 7 % 4 picks
			// key 3.
			if (key < 0)
			{
				key = -key;
			}
			// size is never zero, because a server is created only when its first drawable is
			// added.
			key %= size;
			
			drawable = server.get(key);
		}

		return drawable;
	}
	
	private void init(Resources r)
	{	
		add(r, Which.Cue, R.drawable.cue_1);
		add(r, Which.Cue, R.drawable.cue_2);
		add(r, Which.Cue, R.drawable.cue_3);
		add(r, Which.Answer, R.drawable.answer_1);
		add(r, Which.Answer, R.drawable.answer_2);
		add(r, Which.Answer, R.drawable.answer_3);
		add(r, Which.Answer, R.drawable.answer_4);
		add(r, Which.CueNotSelectable, R.drawable.cue_1_normal);
		add(r, Which.CueNotSelectable, R.drawable.cue_2_normal);
		add(r, Which.CueNotSelectable, R.drawable.cue_3_normal);
		add(r, Which.AnswerNotSelectable, R.drawable.answer_1_normal);
		add(r, Which.AnswerNotSelectable, R.drawable.answer_2_normal);
		add(r, Which.AnswerNotSelectable, R.drawable.answer_3_normal);
		add(r, Which.AnswerNotSelectable, R.drawable.answer_4_normal);
		add(r, Which.Wrong, R.drawable.wrong_1);
		add(r, Which.Wrong, R.drawable.wrong_2);
		add(r, Which.Button, R.drawable.button_1);
	}

	private void add(Resources r, Which which, int resourceId)
	{
		DrawableServer server = m_serversByWhich.get(which);
		if (server == null)
		{
			server = new DrawableServer(r);
			m_serversByWhich.put(which, server);
		}
		
		// Keys follow insertion order from zero, so the modulo in get always lands on a stored
		// key.
		int key = server.size();
		server.addEx(resourceId, key);
	}
}
