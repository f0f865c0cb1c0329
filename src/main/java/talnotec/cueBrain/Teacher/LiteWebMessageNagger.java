/*
 * Shows at most one web message per call as a purchase dialog, and does so only in lite builds.
 * processLoadedMessages first tries messages in the current language and tries English only if
 * none was shown. Each pass takes the first message that passes the version check, has an id not
 * yet in the shared set, and matches the language. Shown ids are added to the caller's set, so
 * later calls skip those messages.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.PurchaseMeDialog;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class LiteWebMessageNagger extends WebMessageNagger
{
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;

    public LiteWebMessageNagger(BetterActivity context)
    {
        super(context, "lite");
    }
    @Override protected boolean processLoadedMessages(LinkedList<WebMessage> messages, HashSet<Integer> shownMessageIds)
    {
        boolean shownMessage = false;
        if (BuildConfig.i_lite)
        {
            // first select the messages using the user's locale language code
            String languageCode = null;
            // A null target makes tryMessageByLanguage match on isLanguageCurrent instead of an
            // exact language code.
            boolean shownLocalMessage = tryMessageByLanguage(languageCode, messages, shownMessageIds);
            if (!shownLocalMessage)
            {
                // next select english messages
                languageCode = "en";
                shownMessage = tryMessageByLanguage(languageCode, messages, shownMessageIds);
            }
            else
            {
                shownMessage = true;
            }
        }
        return shownMessage;
    }

    private boolean tryMessageByLanguage(String languageCodeTarget, LinkedList<WebMessage> messages, HashSet<Integer> shownMessageIds)
    {
        boolean shownMessage = false;
        Iterator<WebMessage> iterator = messages.iterator();
        while (iterator.hasNext())
        {
            WebMessage message = iterator.next();
            if (message != null && message.checkVersionOkToShow(m_context))
            {
                int messageId = message.getId();
                if (!shownMessageIds.contains(messageId))
                {
                    // With a null target, the current-language check decides. Otherwise the
                    // message's code must equal the target exactly, such as "en".
                    if ((languageCodeTarget == null && message.isLanguageCurrent()) || message.getLanguageCode().equals(languageCodeTarget))
                    {
                        // The id is recorded before the dialog opens, so the English pass and
                        // later loads skip this message.
                        shownMessageIds.add(messageId);
                        PurchaseMeDialog purchaseMeDialog = new PurchaseMeDialog(m_context);
                        String title = message.getTitle();
                        if (title == null || title.length() == 0)
                        {
                            // A missing or empty title falls back to the purchase menu item text.
                            title = m_context.getString(R.string.IDST_MENUITEM_PURCHASE);
                        }
                        purchaseMeDialog.Show(title, message.getMessage());
                        shownMessage = true;
                        // Stops at the first match, so each pass shows at most one message.
                        break;
                    }
                }
            }
        }
        return shownMessage;
    }
}
