/*
 * Plays queued sounds in order on a worker thread. playEx only appends a request to a shared queue
 * and wakes the worker, while run takes requests one at a time, plays each through the wrapped
 * SoundPlayer and sleeps its gap. The queue is the shared state and is guarded by its own monitor,
 * and m_cancelled ends the loop. The caller must start() the thread before queued sounds play, and
 * cancel() ends it for good.
 */
package talnotec.cueBrain.Teacher;

import android.content.Context;

import java.util.LinkedList;

/**
 * Queues sounds and plays them one after another through the wrapped SoundPlayer on its own
 * thread, waiting each item's gap before the next, so callers never wait.
 */
public class SoundGrooverPlayerThread extends Thread implements ISoundPlayer
{
    private SoundPlayer m_player = null;
    private LinkedList<SoundGrooverPlayItem> m_queue = new LinkedList<SoundGrooverPlayItem>();
    /**
     * volatile, so run sees cancel's write without holding the queue lock.
     */
    private volatile boolean m_cancelled = false;

    public SoundGrooverPlayerThread(Context context, SoundPlayer player)
    {
        super("SoundGrooverPlayerThread");
        m_player = player;
    }

    /**
     * Drops the queue, stops the thread and releases the player's sounds.
     */
    public void cancel()
    {
        m_cancelled = true;
        synchronized (m_queue)
        {
            m_queue.clear();
            m_queue.notifyAll();
        }
        // interrupt wakes run from a gap sleep, which notifyAll cannot reach.
        interrupt();
        m_player.cancel();
    }

    /**
     * Drops the sounds not played yet and stops the player.
     */
    @Override
    public void endSound()
    {
        synchronized (m_queue)
        {
            // A gap that is already being slept still runs out before run looks at the queue
            // again.
            m_queue.clear();
        }
        m_player.endSound();
    }

    @Override
    public boolean play(int soundResourceId)
    {
        return playEx(soundResourceId, 1.0f, 0.0f, 1.0f, SoundGrooverPlayItem.DEFAULT_MS_BEFORE_NEXT_SOUND);
    }

    /**
     * Parameters as SoundPlayer.playEx: volume, pan, rate and the silence after the sound. Always
     * true, since the sound is only queued here.
     */
    @Override
    public boolean playEx(int soundResourceId, float volume, float pan, float rate, long millisecondsBeforeNextSound)
    {
        SoundGrooverPlayItem item = new SoundGrooverPlayItem();
        item.m_resourceId = soundResourceId;
        item.m_volume = volume;
        item.m_pan = pan;
        item.m_rate = rate;
        item.m_millisecondsBeforeNextSound = millisecondsBeforeNextSound;
        synchronized (m_queue)
        {
            m_queue.addLast(item);
            m_queue.notifyAll();
        }
        return true;
    }

    @Override
    public void run()
    {
        while (!m_cancelled)
        {
            try
            {
                SoundGrooverPlayItem item = null;
                synchronized (m_queue)
                {
                    // Loops on the condition because wait can return spuriously. Cancel's
                    // notifyAll makes it see m_cancelled.
                    while (!m_cancelled && m_queue.isEmpty())
                    {
                        m_queue.wait();
                    }
                    if (!m_cancelled)
                    {
                        item = m_queue.removeFirst();
                    }
                }
                // Playing and sleeping happen outside the lock, so playEx and endSound never wait
                // for a sound to finish.
                if (item != null)
                {
                    m_player.playEx(item.m_resourceId, item.m_volume, item.m_pan, item.m_rate, item.m_millisecondsBeforeNextSound);
                    if (item.m_millisecondsBeforeNextSound > 0)
                    {
                        Thread.sleep(item.m_millisecondsBeforeNextSound);
                    }
                }
            }
            catch (InterruptedException e)
            {
                // cancel interrupts; the loop then ends on m_cancelled.
            }
        }
    }
}
