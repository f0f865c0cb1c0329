/*
 * Builds a list row showing an identity's name and a type-dependent smiley, and forwards taps and
 * long presses to an IIdentityPickedListener. display is called each time the row is bound; it
 * stores the identity that the click handlers report, and sets the name, icon, background and icon
 * visibility. When animate is true, a runnable posted after the icon is set starts the icon's
 * AnimationDrawable and a short vertical bounce.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IdentityCell extends LinearLayout
{
	private final String TAG 	= getClass().getSimpleName();
	private static final Unused m_unused 						= null;
	private static final UnusedDebug m_unusedDebug 		= null;

	private TextView 	m_labelName = null;
	private ImageView 	m_labelIcon = null;
	private Context	m_context = null;
	private Identity m_identity = null;
	/**
	 * May be null, in which case no click handlers are installed.
	 */
	private IIdentityPickedListener m_identityPickedListener = null;

	public IdentityCell(Context context, IIdentityPickedListener identityPickedListener) 
	{
		super(context);

		m_context = context;

		LayoutInflater layoutInflator = LayoutInflater.from(context);
		layoutInflator.inflate(R.layout.pick_leaf_cell, this, true);

		m_labelName = (TextView) findViewById(R.id.STATIC_LEAF_NAME);	
		m_labelIcon = (ImageView) findViewById(R.id.ICON_LEAF);	

		m_identityPickedListener = identityPickedListener;

		setupListeners();
	}

	private void setupListeners()
	{
		if (m_identityPickedListener != null)
		{
			setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// m_identity is read at click time, so a reused row reports whichever identity
					// display last bound.
					m_identityPickedListener.onIdentityClicked(m_identity, false);
				}
			});

			setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					// The listener's result decides whether the long press is consumed;
					// IdentitiesActivity returns false so its context menu can open.
					return m_identityPickedListener.onIdentityClicked(m_identity, true);
				}
			});
		}
	}

	/**
	 * Type None yields resource id 0; display hides the icon for that type.
	 */
	private int getIconIdForType(Identity.Type t)
	{
		int iconId = 0;
		switch(t)
		{
			case Active:
			{
				iconId = R.drawable.smiley_active;
				break;
			}
			case None:
			{
				//do nothing!
				break;
			}
			case NotActive:
			{
				iconId = R.drawable.smiley;
				break;
			}
		}
		return iconId;
	}

	private void setupIconDrawable(int index, Identity identity, boolean animate)
	{
		Runnable after = null;
		if (animate)
		{
			// Runs after setImageResource via post, so it sees the new drawable, and it only
			// animates when that drawable is an AnimationDrawable.
			after = new Runnable ()
			{
				public void run ()
				{
					if (m_labelIcon != null)
					{
						try
						{
							Drawable d = m_labelIcon.getDrawable();
							if (d instanceof AnimationDrawable)
							{
								AnimationDrawable a = (AnimationDrawable)d;
								a.start();

								startBounceAnimation(m_labelIcon);
							}
						}
						catch(Exception e)
						{
							DialogUtility.showExceptionDialogIfDebug(m_context, e);
						}
					}
				}
			};
		}

		try
		{
			Identity.Type t = identity.getType();
			int resId = getIconIdForType(t);
			m_labelIcon.setImageResource(resId);
			
			if (after != null)
			{
				m_labelIcon.post(after);
			}
		}
		catch (Exception e)
		{
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}
	}

	private void startBounceAnimation(View v)
	{				
		// Height is read when the animation starts, after layout. For example, a 48-pixel icon
		// gives delta 16: it rises 16 over 200 ms, then moves back 16 over 400 ms starting at 200
		// ms, ending where it began.
		int height = v.getHeight();

		int delta = height / 3;

		// Bounces the view vertically by a third of its height.
		TranslateAnimation rise = new TranslateAnimation(0.0f, 0.0f, 0.0f, - delta);
		rise.setInterpolator(new AccelerateDecelerateInterpolator());
		rise.setDuration(200);
		rise.setZAdjustment(TranslateAnimation.ZORDER_TOP);
		rise.setFillAfter(true);

		TranslateAnimation restore = new TranslateAnimation(0.0f, 0.0f, 0.0f, delta);
		restore.setInterpolator(new AccelerateDecelerateInterpolator());
		restore.setDuration(400);
		restore.setStartOffset(200);
		restore.setZAdjustment(TranslateAnimation.ZORDER_TOP);

		AnimationSet riseThenRestore = new AnimationSet(true); 
		riseThenRestore.addAnimation(rise);
		riseThenRestore.addAnimation(restore);

		// Clipping is turned off so the icon can draw above the row's bounds while it bounces.
		setClipChildren(false);
		setClipToPadding(false);

		v.startAnimation(riseThenRestore);			
	}

	public void display(int index, Identity identity, boolean animate)
	{			
		m_identity = identity;

		// The row label comes from the identity's toString.
		m_labelName.setText(identity.toString());

		setupIconDrawable(index, identity, animate);

		if (BuildConfig.i_log)
		{
			Log.i(getClass().getSimpleName(), "rendering index: " + index);
		}

		setFocusable(true);

		Drawable drawable = null;
		Resources r = m_context.getResources();
		if (r != null)
		{
			try
			{
				drawable = r.getDrawable(R.drawable.zebra_list_item_0);
			}
			catch (Exception e)
			{									
				Log.e(TAG, "Cell could not retrieve zebra drawable");
			}
			if (drawable != null)
			{
				setBackgroundDrawable(drawable);
			}
		}

		// Type None has no icon, so the view is hidden rather than left blank.
		if (identity.getType() == Identity.Type.None)
		{
			m_labelIcon.setVisibility(View.GONE);
		}
		else
		{
			m_labelIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Passing FILL_PARENT for a dimension leaves that dimension without a maximum, and resId -1
	 * creates the view with no image.
	 */
	public ImageView createImageView (int width, int height, int resId)
	{
		ImageView icon = new ImageView(m_context);
		icon.setAdjustViewBounds(true);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (height != ViewGroup.LayoutParams.FILL_PARENT)
		{
			icon.setMaxHeight(height);
		}
		if (width != ViewGroup.LayoutParams.FILL_PARENT)
		{
			icon.setMaxWidth(width);
		}

		if (resId != -1)
		{
			icon.setImageResource (resId);
		}
		return icon;
	}	
}
