/*
 * Loads a set of cue lines on a background thread, either by parsing a file, HTTP URL or resource
 * through CueInputStream or by deserializing a previously written ".cache" file. runInternal
 * builds a LoadKey from the filename and properties, fills m_loadedLines, writes an HTTP load to a
 * cache file unless canceled or empty, and finally inverts the key when the properties ask for it.
 * The handler and message id go to the base class, and callers read the lines, key and properties
 * through the getters after the run.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.TimeProfiler;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class LoaderThread extends BetterThread
{
 private CueStreamProperties m_properties;
	private Context m_context;
	private Filename m_loadFilename;
	private LoadKey m_loadKey;
 
	private LinkedList<CueLine> m_loadedLines = new LinkedList<CueLine>();

// ===============================================================================================================================================
public LoaderThread(Context context, Handler messageHandler, int messageToReturn, Filename loadFilename, CueStreamProperties properties)
{
 super(messageHandler, messageToReturn);

 // The application context is kept rather than the caller's, so the loader does not hold on to a
 // shorter-lived context while it runs.
 m_context	= context.getApplicationContext();
 m_loadFilename		= new Filename(loadFilename);

 // A null here is allowed; runInternal substitutes default properties before anything reads them.
 if (properties != null)
  m_properties = new CueStreamProperties(properties);
}

// ===============================================================================================================================================
public void setUnitTestContext(Context context) throws Exception
{
 // Only debug builds may swap the context; any other build gets an exception and keeps the
 // application context.
 if (!BuildConfig.i_debug)
  throw new Exception("LoaderThread.setUnitTest() invoked during non-debug");

 m_context = context;
}

// ===============================================================================================================================================
@Override protected void runInternal() throws Exception
{
 TimeProfiler profiler = new TimeProfiler("LoaderThread");
 try
 {
		// A fresh key is built on every run, named after the file; a friendly name from the
		// properties replaces it only when non-empty.
		m_loadKey = new LoadKey();
		m_loadKey.SetName(new Filename(m_loadFilename));

		if (m_properties == null)
			m_properties = new CueStreamProperties();
		else
		{
			String friendlyName	= m_properties.getFriendlyName();
			if (friendlyName != null && friendlyName.length() > 0)
				m_loadKey.SetFriendlyName(friendlyName);
		}

		// Sources that cannot be written back, HTTP and resource URLs, are forced to read-only.
		if (m_loadFilename.IsHttpUrl() || m_loadFilename.IsResourceUrl())
		 m_properties.m_canEdit = false;

		// If this entry has been cached, then use that instead.

		if (m_loadFilename.GetExtension().equals("cache"))
		 loadFromCache();
		else 
		{
		 CueInputStream stream = new CueInputStream();
		 // The stream is opened before the try, and the finally below closes it even when parsing
		 // throws.
		 stream.Open(m_loadFilename.toString(), m_context);
		 if (m_properties != null)
				stream.SetProperties(m_properties);
	 
		 try
		 {
		  loadFromStream(stream, m_loadKey);
		 }
		 finally
		 {
			 stream.Close();
		 }
		}

		// ----- Unless canceled, cache lines loaded over HTTP.

		if (!wasCanceled())
		{ 
		 // Caching runs before the key inversion below, so the stored LoadKey is in its uninverted
		 // form.
		 if (m_properties != null && m_properties.m_canCache && 
		     m_loadedLines.isEmpty() == false && m_loadFilename.IsHttpUrl())
		  saveToCache();
		}

		// ----- Do the backward language, if needed.

		if (m_properties != null && m_properties.m_loadInverted)
		 m_loadKey.Invert();
 }
 finally
 {
  profiler.Stop();
 }
} 

// ===============================================================================================================================================
public CueStreamProperties getProperties()
{
 return m_properties;
}

// ===============================================================================================================================================
public LinkedList<CueLine> getLoadedLines()
{ 
 // Returns the live list, not a copy; it is empty before a run and after a canceled one.
 return m_loadedLines;
}

//===============================================================================================================================================
/**
 * @returns a copy of the filename being loaded.
 */
public Filename getLoadFilename()
{
 return new Filename(m_loadFilename);
}

//===============================================================================================================================================
public LoadKey getLoadKey()
{
 // Null until runInternal has run; a cache load replaces it with the deserialized key.
 return m_loadKey;
}

//===============================================================================================================================================
private void loadFromStream(CueInputStream stream, LoadKey newLoadKey) throws Exception
{
 // resultInfo is shared by every iteration, and each new line takes its languages from it, so the
 // languages it holds after one read carry into the next line.
 CueLineReadResultInfo resultInfo = new CueLineReadResultInfo();
 resultInfo.m_cueLanguage = newLoadKey.getCueLanguage();
 resultInfo.m_answerLanguage = newLoadKey.getAnswerLanguage();
 
 while(!stream.AtEnd())
 { 
 	CueLine cue = new CueLine();
	 cue.setCueLanguage(resultInfo.m_cueLanguage);
	 cue.setAnswerLanguage(resultInfo.m_answerLanguage);

	 // Only lines for which ReadFromEx returns true are kept.
	 if (cue.ReadFromEx(stream, newLoadKey, resultInfo))
	  m_loadedLines.add(cue);
	 
	 // Cancellation is checked after each line, and lines read so far are dropped so a canceled
	 // load leaves an empty list.
	 if (wasCanceled())
	 {
	  m_loadedLines.clear();
	  break;
	 }
 } 
} 

//===============================================================================================================================================
private void loadFromCache() throws IOException, ClassNotFoundException
{
 InputStream rawStream = null;
 try
 {

  // Resource URLs resolve to a raw resource id; any other name is opened as a file path.
  if (m_loadFilename.IsResourceUrl())
  {
   int resId  = m_loadFilename.GetResourceUrlResId();
   rawStream = m_context.getResources().openRawResource(resId);
  }
  else 
   rawStream		= new FileInputStream(m_loadFilename.toString());

  BufferedInputStream bis = new BufferedInputStream(rawStream);	 
  ObjectInputStream  stream = new ObjectInputStream(bis);
  
  // The cache layout is header, line count, that many CueLine objects, then the LoadKey, the same
  // order saveToCache writes.
  CacheHeader header = new CacheHeader();
  header.readFrom(stream);

  if (m_properties == null)
    m_properties = new CueStreamProperties();
  
  // Read in the cue's

  int numLines = stream.readInt();
 
  for(int line=0; line<numLines; line++)
  {
   CueLine cueLine = (CueLine) stream.readObject();
   // Cached lines are stored uninverted, so they are flipped here when an inverted load is
   // requested.
   if (m_properties.m_loadInverted)
    cueLine.Invert();
   m_loadedLines.add(cueLine);
  }
    
  // Now read LoadKey, which is stored after the lines.
  
  m_loadKey = (LoadKey) stream.readObject();
  // The cached key replaces the one built in runInternal, then takes the header's fields.
  m_loadKey.setFromCacheHeader(header);
  
  // Cache file should be read only.
  
  m_properties.m_canEdit = false;
 }
 catch(IOException e)
 {
  // Any read failure deletes the file at this path before rethrowing, so a later load does not
  // retry the same file.
  File killFile = new File(m_loadFilename.toString());
  killFile.delete();
  throw e;
 }
 finally
 {
  // Closing the raw stream is enough to release the file; the buffered and object wrappers hold no
  // other handle.
  if (rawStream != null)
   rawStream.close();
 }
}

//===============================================================================================================================================
private void saveToCache()
{
 // Any failure while writing the cache is swallowed, leaving the load result untouched.
 try
 {
	 // The cache goes to the app's files directory as the source's name without extension plus
	 // ".cache".
	 String cacheFilename	=	m_context.getFilesDir().toString();
  cacheFilename = cacheFilename + "/";
	 cacheFilename = cacheFilename + m_loadFilename.GetNameWithoutExtension();
 	cacheFilename = cacheFilename + ".cache";

		try (OutputStream stream = new FileOutputStream(cacheFilename))
		{
			saveToCache(stream);
		}
 }
 catch(Exception e) { }
}

//===============================================================================================================================================
private void saveToCache(OutputStream rawStream) throws Exception
{
	BufferedOutputStream bos = new BufferedOutputStream(rawStream);

	ObjectOutputStream stream = new ObjectOutputStream(bos);

	CacheHeader header = new CacheHeader();
	// The friendly path and language code are written only when properties exist; otherwise the
	// header keeps only the friendly name.
	header.setFriendlyName(m_loadKey.GetFriendlyName());

	if (m_properties != null)
	{
  header.setFriendlyPath(m_properties.getFriendlyPath());
 	header.setLanguageCode(m_properties.getLanguageCode());
	}
	
	header.writeTo(stream);

	// The cue-lines first, and then the control key last.

	stream.writeInt(m_loadedLines.size());

	for(CueLine line : m_loadedLines)
	{
		// Lines are stored uninverted: temporarily invert for serialization, then restore.
  if (m_properties != null && m_properties.m_loadInverted)
   line.Invert();
 	stream.writeObject(line);
  if (m_properties != null && m_properties.m_loadInverted)
   line.Invert();
	}
	// The key is written after all lines, matching the read order in loadFromCache.
	stream.writeObject(m_loadKey);

	stream.flush();
	// Closing the object stream also closes the buffered and raw streams, so the caller's
	// try-with-resources close comes second.
	stream.close();
}
 
}
