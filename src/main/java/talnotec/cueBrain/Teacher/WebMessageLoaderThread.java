/*
 * A background thread that downloads a message file and parses it into WebMessage objects.
 * runInternal times readFile with a TimeProfiler. readFile builds the address from a fixed base
 * plus the stored filename, opens a TextInputStream and keeps parsing messages into
 * m_loadedMessages until parsing fails. Callers read the list and filename through the getters
 * once the thread has finished.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.TextInputStream;
import talnotec.cueBrain.Utility.TimeProfiler;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;

public class WebMessageLoaderThread extends BetterThread
{
    ///// BEGIN CLASS SPECIFIC CODE /////

    ///// END CLASS SPECIFIC CODE /////

    ///// BEGIN UTILITY CODE /////

    private static final Unused m_unused     = null;
    private static final UnusedFull m_unusedFull = null;
    private static final UnusedDebug   m_unusedDebug = null;

    ///// END UTILITY CODE /////

    ///// BEGIN MEMBERS /////

    private Context m_context = null;
    /**
     * Filled on the worker thread and returned directly rather than copied, so read it only after
     * the thread is done.
     */
    private LinkedList<WebMessage> m_loadedMessages = new LinkedList<WebMessage>();
    private Filename m_loadFilename;

    ///// END MEMBERS /////

    ///// BEGIN CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    public WebMessageLoaderThread(Context context, Handler activityHandler, int activityMessageToReturn, Filename loadFilename)
    {
        super(activityHandler, activityMessageToReturn);
        // Keeps the application context rather than the one passed in, so a long download does not
        // keep the caller's context reachable.
        m_context = context.getApplicationContext();
        // Stored as a copy, so later changes to the caller's Filename do not change the address
        // used.
        m_loadFilename = new Filename(loadFilename);
    }

    ///// END CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    ///// BEGIN OPERATIONS /////

    @Override
    protected void runInternal() throws Exception
    {
        TimeProfiler profiler = new TimeProfiler("WebMessageLoaderThread");
        try
        {
            readFile();
        }
        finally
        {
            // In a finally block, so the profiler stops even when readFile throws.
            profiler.Stop();
        }
    }

    public LinkedList<WebMessage> getLoadedMessages()
    {
        return this.m_loadedMessages;
    }

    public Filename getLoadFilename()
    {
        // Returns a copy, so callers cannot alter the stored filename.
        return new Filename(m_loadFilename);
    }

    ///// END OPERATIONS /////

    ///// BEGIN PROTECTED /////

    ///// END PROTECTED /////

    ///// BEGIN PRIVATE /////

    private boolean readFile() throws Exception
    {
        boolean success = false;

        // Build up the URL.
        Filename url = new Filename("http://messages.example/cards/" + m_loadFilename.toString());

        TextInputStream textInputStream = new TextInputStream();
        try
        {
            textInputStream.Open(url.toString(), m_context);

            boolean readReturn = false;
            WebMessage webMessage = new WebMessage();
            readReturn = webMessage.readFromXml(textInputStream);
            // readFromXml(ITextInputStream) already skips bad lines, so this loop ends only when
            // the stream runs out. The last WebMessage, which found nothing, is dropped.
            while (readReturn == true)
            {
                m_loadedMessages.add(webMessage);
                webMessage = new WebMessage();
                readReturn = webMessage.readFromXml(textInputStream);
            }
        }
        finally
        {
            // Closing in finally releases the stream even when Open or parsing throws, and the
            // exception still leaves through runInternal.
            if (textInputStream != null)
            {
                textInputStream.Close();
            }
        }

        return success;
    }

    ///// END PRIVATE /////

    ///// BEGIN INNER CLASSES /////

    ///// END INNER CLASSES /////

    ///// BEGIN HELPER FUNCTIONS /////

    ///// END HELPER FUNCTIONS /////

}
