/*
 * Presents a LanguageModel as rows of LanguageCell views for the two language spinners. Every cell
 * receives a loading flag, and the activity reads the same flag to decide whether selections
 * count. setModel swaps the model or the flag and refreshes any attached views.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.Language;
import talnotec.cueBrain.Teacher.LanguageModel;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class SpeechLanguageListAdapter
  extends
    BaseAdapter
{
  private Context m_context;
  private LanguageModel m_model = null;

  /**
   * True from construction; it changes only through setModel.
   */
  private boolean m_stillLoading;

  public SpeechLanguageListAdapter(Context context, LanguageModel model) {
    m_context = context;
    m_model = model;
    m_stillLoading = true;
    if (BuildConfig.i_log) {
      Log.i(getClass().getSimpleName(), "loading data set, creating list model, and binding to listview");
    }
  }

  // Implements BaseAdapter
  public int getCount() {
    return m_model.getCount();
  }

  // Implements BaseAdapter
  public Object getItem(int position) {
    return m_model.getLanguage(position);
  }

  // Implements BaseAdapter
  public long getItemId(int position) {
    // Every row reports id 0.
    return 0;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    boolean drop = true;
    return getViewGeneric(position, convertView, parent, drop);
  }

  // Implements BaseAdapter
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    boolean drop = false;
    return getViewGeneric(position, convertView, parent, drop);
  }

  private View getViewGeneric(int position, View convertView, ViewGroup parent, boolean drop) {
    LanguageCell cell;
    // A recycled view is reused as a LanguageCell and refilled with this row's language.
    if (convertView == null) {
      if (BuildConfig.i_log) {
        Log.i(getClass().getSimpleName(), "creating a cell object");
      }
      cell = new LanguageCell(m_context);
    }
    else {
      cell = (LanguageCell)convertView;
    }
    Language language = (Language)getItem(position);
    cell.display(position, language, drop, m_stillLoading);
    return cell;
  }

  public Language getLanguageByIndex(int rowIndex) {
    Language language = null;
    // Any exception from the model lookup, such as an out-of-range index, yields null.
    try {
      language = (Language)getItem(rowIndex);
    }
    catch (Exception e) {
    }
    return language;
  }

  public LanguageModel setModel(LanguageModel model, boolean stillLoading) {
    LanguageModel ret = null;
    // Replaces the model when the object differs or the loading flag changes, and then returns the
    // previous model; otherwise returns null. For example, the same model with the flag going from
    // true to false returns that same model and notifies the views.
    if (m_model != model || (!m_stillLoading && stillLoading) || (m_stillLoading && !stillLoading)) {
      ret = m_model;
      m_model = model;
      m_stillLoading = stillLoading;
      notifyDataSetChanged();
    }

    return ret;
  }

  public boolean isLoading() {
    return m_stillLoading;
  }
}
