/*
 * Shows a dialog offering the full version, with a "purchase now" button and a "later" button. The
 * no-argument Show() loads the title and message strings from resources and delegates to
 * Show(title, message), which builds and shows the dialog. Both buttons share one click handler:
 * "now" calls CueBrain.gotoPurchaseMe and then closes the dialog, and "later" just closes it.
 * After the dialog is shown, both buttons are given custom backgrounds and fixed sizes derived
 * from the purchase button's measured size.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;

public class PurchaseMeDialog {

    private final String TAG = getClass().getSimpleName();
    
    private Context m_context;
    
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;

    public PurchaseMeDialog(Context context) {
        m_context = context;
    }
    
    public void Show() {
        if(BuildConfig.i_log)
            Log.v(TAG, "show()");
        
        String titleString = m_context.getString(R.string.IDST_FULL_VERSION_ONLY_TITLE);
        String message = m_context.getString(R.string.IDST_PURCHASE_MESSAGE);
        Show(titleString, message);
    }
    
    public void Show(String titleString, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setIcon(R.drawable.smiley);
        builder.setMessage(message);
        builder.setTitle(titleString);
        DialogInterface.OnClickListener ackHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // One handler serves both buttons, so it switches on which button was pressed.
              switch (which) {
              case DialogInterface.BUTTON_NEUTRAL: //Maybe later
                  dialog.cancel();
                  break;
                  
              case DialogInterface.BUTTON_POSITIVE: //Now
              {
                  CueBrain.gotoPurchaseMe(m_context);
                  dialog.cancel();
                  break;
              }
              }
          }
        };
        
        {//1     //Purchase Now
          builder.setPositiveButton(R.string.IDST_MENUITEM_PURCHASE, ackHandler);
        }
        
        {//2     //Later
          builder.setNeutralButton(R.string.IDST_MENUITEM_PURCHASE_LATER, ackHandler);
        }
        
        {
          // Lets the user dismiss the dialog without pressing either button.
          builder.setCancelable(true);
        }

        // Buttons exist only once the dialog is shown, so they are styled after show(), not on the
        // builder.
        AlertDialog dialog = builder.show();
        
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(button != null) {
            button.measure(1000, 1000);
            // Shrinks the measured size to two thirds, e.g. 150 by 60 becomes 100 by 40; min and
            // max are then both set to this so the size is fixed.
            int width = (button.getMeasuredWidth() * 2)/3;
            int height = (button.getMeasuredHeight() * 2)/3;
            button.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.purchase_me_button));
            button.setMinWidth(width);
            button.setMaxWidth(width);
            button.setMinHeight(height);
            button.setMaxHeight(height);
            button.setTextAppearance(m_context, R.style.cue_minor);
            
            // The later button reuses the purchase button's dimensions, and it is styled only when
            // the purchase button was found.
            button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if(button != null) {
                button.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.purchase_me_later_button));
                button.setMinWidth(width);
                button.setMaxWidth(width);
                button.setMinHeight(height);
                button.setMaxHeight(height);
                button.setTextAppearance(m_context, R.style.cue_minor);
            }
        }
    }
}
