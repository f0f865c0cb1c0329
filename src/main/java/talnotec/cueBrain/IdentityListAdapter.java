/*
 * Binds an IdentityModel to a ListView. The constructor registers itself as the list's adapter,
 * and the list then pulls counts, items and row views through the BaseAdapter methods. Rows are
 * IdentityCell views, reused when the list recycles them; each row gets the picked-listener and
 * the current icon-animation flag when it is bound. setModel swaps the model and refreshes the
 * list, while changing the active user id leaves the refresh to the caller.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Teacher.IdentityModel;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class IdentityListAdapter extends BaseAdapter {
	private Context m_context;
	private IdentityModel m_model = null;
	private IIdentityPickedListener m_listener = null;
	private boolean m_iconAnimationsEnabled = false;
	
	// provide data to the listview
	public IdentityListAdapter(Context context, ListView listView, IdentityModel model, IIdentityPickedListener listener) {
		m_context = context;
		m_model = model;
		m_listener = listener;
		listView.setAdapter(this);
		
		if(BuildConfig.i_log) Log.i(this.getClass().getSimpleName(), "loading data set, creating list model, and binding to listview");
	}
	
	// from BaseAdapter
	@Override
	public int getCount() {
		return m_model.getCount();
	}

	@Override
	public Object getItem(int index) {
		return m_model.getIdentity(index);
	}

	@Override
	public long getItemId(int index) {
		// Falls back to 0 when there is no model or no identity at the index.
		long userId = 0;
		if(m_model!=null) {
			Identity identity = m_model.getIdentity(index); 
			if(identity!=null) userId = identity.getUserId();
		}
		return userId;
	}

	public void enableIconAnimations(boolean enable) {
		m_iconAnimationsEnabled = enable;
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		IdentityCell cell;
		if(convertView==null) {
			if(BuildConfig.i_log) Log.i(this.getClass().getSimpleName(), "creating a cell object");
			cell = new IdentityCell(m_context, m_listener);
		}
		else cell = (IdentityCell)convertView;
		
		Identity identity = (Identity)getItem(index);
		// The animation flag is read on every bind, so enableIconAnimations takes effect as each
		// cell is next drawn.
		cell.display(index, identity, m_iconAnimationsEnabled);
		
		return cell;
	}
	
	// implementation
	public Identity getIdentityByIndex(int index) {
		Identity identity = null;
		// Any exception thrown by the lookup is swallowed, so the method returns null instead of
		// propagating it.
		try {
			identity = (Identity)getItem(index);
		} catch(Exception e) {
		}
		
		return identity;
	}

	public void changeActiveUserIdButDontNotifyDataSetChanged(int userId) {
		// Only the model is updated; the caller must call notifyDataSetChanged before visible
		// cells show the change.
		m_model.changeActiveUserId(userId);
	}

	public IdentityModel setModel(IdentityModel model) {
		IdentityModel previousModel = null;
		// Passing the current model again returns null and skips the refresh; otherwise the
		// replaced model is returned.
		if(m_model!=model) {
			previousModel = m_model;
			m_model = model;
			
			notifyDataSetChanged();
		}
		return previousModel;
	}
}
