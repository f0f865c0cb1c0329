/*
 * Base activity that looks like an alert dialog. onCreate hides the title bar, loads the
 * alert_dialog layout and looks up the title, message and content-panel views, throwing at once if
 * any is missing. Subclasses call setTitle, setMessage and setupButton only after super.onCreate,
 * since those views are bound there. Every visible button routes its click to onClickButton with
 * the button's view id.
 */
package talnotec.cueBrain.Utility;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class DialogActivity extends BetterActivity implements View.OnClickListener
{
	@SuppressWarnings("unused")
	private static final UnusedDebug m_unusedDebug = null;
	@SuppressWarnings("unused")
	private static final UnusedFull m_unusedFull = null;
	@SuppressWarnings("unused")
	private static final Unused m_unused = null;
	

	private TextView m_alertTitleStatic;
	private TextView m_messageStatic;
	private LinearLayout m_contentPanel;
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// requestWindowFeature must come before setContentView, or the platform rejects it.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.alert_dialog );
		bindWidgets();
	}
	
	/**
	 * Null text hides the button and detaches the listener. The id must exist in the layout,
	 * otherwise the cast view is null and the first call on it throws.
	 */
	public void setupButton( int buttonId, String text )
	{
		Button button = (Button) findViewById( buttonId );
		if( text != null )
		{
			button.setText( text );
			button.setVisibility( View.VISIBLE );
			button.setOnClickListener( this );
		}
		else
		{
			button.setVisibility( View.GONE );
			button.setOnClickListener( null );
		}
	}
	
	/**
	 * Null leaves the title from the layout unchanged.
	 */
	public void setTitle( String text )
	{
		if( text != null )
		{
			m_alertTitleStatic.setText( text );
		}
	}
	
	/**
	 * Null hides the whole content panel instead of showing an empty message area.
	 */
	public void setMessage( String text )
	{
		if( text != null )
		{
			m_contentPanel.setVisibility( View.VISIBLE );
			m_messageStatic.setText( text );
		}
		else
		{
			m_contentPanel.setVisibility( View.GONE );			
		}
	}
	
	private void bindWidgets()
	{
		m_alertTitleStatic = (TextView) findViewById( R.id.alertTitle );
		checkView( m_alertTitleStatic );
		
		m_messageStatic = (TextView) findViewById( R.id.message );
		checkView( m_messageStatic );
		
		m_contentPanel = (LinearLayout) findViewById( R.id.contentPanel );
		checkView( m_contentPanel );
	}
	
	/**
	 * Throwing here makes a layout that lacks a required id fail during onCreate rather than at
	 * first use.
	 */
	private void checkView( View view )
	{
		if( view == null )
		{
			throw new NullPointerException();
		}
	}

	public void onClick( View v )
	{
		onClickButton( v.getId() );
	}
	
	// OVERRIDE
	abstract protected void onClickButton( int buttonId );
}
