/*
 * Fetches lines of text from a web endpoint and checks the status the server returns, running as a
 * BetterThread whose runInternal performs one request. A relative path gets the database base URL
 * prefixed, then the posted properties are appended as a query string. In the default mode the
 * first non-empty line must start with "success" and every later non-empty line is kept. In XML
 * mode every non-empty line is kept and the first one must start with "<?xml". Any failure
 * surfaces as a DatabaseThreadException carrying an error code. Callers read the kept lines
 * afterwards through getLoadedLines.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.ITextInputStream;
import talnotec.cueBrain.Utility.TextInputStream;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public class DatabaseThread extends BetterThread {
	static private final Unused m_unused = null;
	static private final UnusedDebug m_unusedDebug = null;  
	static private final UnusedFull m_unusedFull = null;

	private final String TAG = this.getClass().getSimpleName();
	
	private String m_url;
	/**
	 * Read and written only inside synchronized (this) blocks, so setPropertiesToPost may replace
	 * it from another thread while a request is being built.
	 */
	private HashMap<String, String> m_propertiesToPost = null;
	
	private Context m_context = null;
	
	/**
	 * Null before the first run and during parsing. The finally block in talkToDb sets it to a
	 * list, so after any run it holds the lines read, which may be partial or empty.
	 */
	private LinkedList<String> m_loadedLines = null;
	
	/**
	 * Selects the parsing rules in parseReturnedStream, so it must be set before the thread runs.
	 */
	private boolean m_resultIsXml = false; 

	public DatabaseThread(Context context, Handler runningHandlerToInform, int messageToReturn, 
			String urlString, HashMap<String, String> properties) {
		super(runningHandlerToInform, messageToReturn);
		
		// Keeps only the application context, so a shorter-lived caller context is not held while
		// the request runs.
		m_context = context.getApplicationContext();
		
		m_url = urlString;
		m_propertiesToPost = properties;
	}
	
	@Override
	protected void runInternal() throws Exception {

		talkToDb();
	}
	
	private void talkToDb() throws Exception {
		String url = new String();

		// Anything not starting with "http" is treated as relative, so "user_edit.php" becomes the
		// database base URL followed by "user_edit.php" and then the query string. Absolute URLs
		// are used unchanged.
		if (!m_url.startsWith("http")) {
			url += EngineDefs.URL_DATABASE;
		}
		url += m_url;
		url += getPropertiesToPostAsString();
		
		// Logged only when both logging and debug are on, because the URL contains every posted
		// value.
		if (BuildConfig.i_log && BuildConfig.i_debug) {
			Log.d(TAG, url);
		}
		
		ITextInputStream stream = null;
		
		LinkedList<String> newLoadedLines = new LinkedList<String>();
		
		try {
			stream = openStream(url);

			// Nobody should pick up partial lines while parsing.
			
			m_loadedLines = null;

			// The record hook sees the full URL first, then each raw line, then null once the
			// stream ends.
			record(url);
			
			parseReturnedStream(stream, newLoadedLines);
		} catch (DatabaseThreadException e) {
			throw e;		
		} catch (Exception e) {
			throw new DatabaseThreadException("error_cant_connect_to_db");
			
		} finally {
			// Runs on success and on failure alike. Getters therefore never see null after a run,
			// but a failed run can leave lines in the list.
			m_loadedLines = newLoadedLines;

			// Stream is still null when openStream itself threw, so nothing is closed in that
			// case.
			if (stream != null) {
				stream.Close();
				stream = null;
			}
		}
	}

	/**
	 * Overridable so a subclass can supply a different ITextInputStream. The caller closes what is
	 * returned.
	 */
	protected ITextInputStream openStream(String url) 
		throws IOException, DatabaseThreadException {		
		TextInputStream stream = new TextInputStream();
		stream.Open(url, m_context);

		return stream;
	}

	/**
	 * Trace in the default mode: the lines "", "success", "a", "  b " give the status "success"
	 * and the kept lines [a, b]. A lone "error_x" line throws "error_x". An empty stream has no
	 * status and throws "error_unknown_0".
	 */
	protected void parseReturnedStream(ITextInputStream stream, LinkedList<String> newLoadedLines)
		throws Exception {
		String errorCodeReturnedFromDb = "";
		while (!stream.AtEnd()) {
			String line = stream.ReadNextLine();
			
			record(line);
			
			line = line.trim();
			if (line != null && line.length() > 0) {
				// Once the status line is captured it is never overwritten, because its length is
				// now non-zero and every later line is kept.
				if (m_resultIsXml || errorCodeReturnedFromDb.length() != 0) {
					newLoadedLines.add(line);			
				} else {
					errorCodeReturnedFromDb = line;
				}
			}
		}

		record(null);
		
		if (m_resultIsXml) {
			String firstLine = newLoadedLines.peekFirst();
			
			if (firstLine != null && firstLine.startsWith("<?xml")) {
				// Success!  
				// XML results have no "success" line; they start with <?xml
			} else {
				errorCodeReturnedFromDb = "error_bad_xml";
				throw new DatabaseThreadException(errorCodeReturnedFromDb);
			}
		} else if (!errorCodeReturnedFromDb.startsWith("success")) {

			if (errorCodeReturnedFromDb.length() == 0) {
				errorCodeReturnedFromDb = "error_unknown_0";
			}

			throw new DatabaseThreadException(errorCodeReturnedFromDb);
		}
	}

	protected void setPropertiesToPost(HashMap<String, String> properties) {
		synchronized (this) {
			m_propertiesToPost = properties;
		}
	}
	
	private String getPropertiesToPostAsString() {
		synchronized (this) {
			String asString = Properties.getPropertiesToPostAsString(m_propertiesToPost);
			// Only spaces are encoded. Any other character in a key or value goes into the URL
			// exactly as it is.
			asString = asString.replace(" ", "%20");
			return asString;
		}
	}
	
	/**
	 * Call before starting the thread. For example, the geocoding lookup sets it to true because
	 * that response has no status line.
	 */
	public void setResultIsXml(boolean isXml) {
		m_resultIsXml = isXml;
	}
	
	public LinkedList<String> getLoadedLines() {
		return m_loadedLines;
	}
	
	// Overridable hook; does nothing by default.
	protected void record(String line) {
	}
}
