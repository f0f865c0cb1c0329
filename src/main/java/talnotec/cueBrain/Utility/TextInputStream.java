/*
 * Reads text line by line from a local file, an HTTP URL, a raw resource chosen by the Filename
 * parser, or a stream the caller already holds. Both Open overloads end in Open(InputStream),
 * which buffers the stream, checks for a byte order mark to pick the charset and builds m_reader;
 * an Open must come before ReadNextLine. Close releases the reader, both streams and any HTTP
 * connection, and does nothing more on a second call.
 */
package talnotec.cueBrain.Utility;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TextInputStream implements ITextInputStream {

	public static final int DEFAULT_BUFFER_SIZE_IN_BYTES = 8192;
	
	private BufferedReader m_reader;
	private InputStream m_bufferedInputStream;
	private InputStream m_inputStream;
	private HttpURLConnection m_httpConnection;
	private boolean m_atEnd = false;

	public void Open(String filenameString, Context context) throws IOException {
		InputStream rawInputStream;
		
		Filename filename = new Filename(filenameString);
		if ( filename.IsHttpUrl() ) {
			rawInputStream = OpenHttpStream(filenameString);
		}
		else if ( filename.IsResourceUrl() ) {
			int resId = filename.GetResourceUrlResId();
			rawInputStream = context.getResources().openRawResource(resId);
		}
		else {
			rawInputStream = new FileInputStream(filenameString);
		}
		
		Open(rawInputStream);
	}  
	
	private InputStream OpenHttpStream(String filenameString) throws IOException {
        URL url;
        try {
            url = new URL(filenameString);
        } catch (MalformedURLException e) {
        	// A malformed URL is reported as IOException, the only checked exception Open
        	// declares.
        	throw new IOException();
        }
        
        // The connection is kept in a field so Close can disconnect it; a reply other than 200
        // throws after it is stored, so Close still releases it.
        m_httpConnection = (HttpURLConnection) url.openConnection();
        m_httpConnection.setRequestMethod("GET");
        m_httpConnection.connect();

        InputStream rawInputStream = m_httpConnection.getInputStream();
        if ( m_httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
        	throw new IOException();
        }
        
        return rawInputStream;
	}

	public void Open(InputStream rawInputStream) throws IOException {
		m_inputStream = rawInputStream;
		// Buffering is needed because AutodetectEncoding marks and resets the stream, which
		// BufferedInputStream supports.
		m_bufferedInputStream = new BufferedInputStream(m_inputStream, DEFAULT_BUFFER_SIZE_IN_BYTES);
		String encoding = AutodetectEncoding(m_bufferedInputStream);
		m_reader = new BufferedReader(new InputStreamReader(m_bufferedInputStream, encoding), DEFAULT_BUFFER_SIZE_IN_BYTES);
	}  
	
	private String AutodetectEncoding(InputStream inputStream) throws IOException {
		String encoding = "UTF8";

		// Marking two bytes lets reset put the peeked bytes back, so decoding starts from the
		// first byte; input shorter than two bytes keeps UTF8.
		inputStream.mark(2);
		byte[] buffer = new byte[2];

		// Assume UTF8 by default; a leading 0xFF 0xFE byte order mark selects "Unicode".
		int numBytesRead = inputStream.read(buffer); 

		if ( numBytesRead == 2 ) {
			// Masking with 0xFF turns the signed byte -1 into 255 so it can equal 0xFF.
			if ( (buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xFE ) {
				encoding = "Unicode";
			}
		}

		inputStream.reset();

		return encoding;
	}

	@Override
	public String ReadNextLine() {
		String returnString = null;
		
		if ( m_atEnd == false ) {
			try {
				returnString = m_reader.readLine();
			} 
			catch (IOException e) {
				m_atEnd = true;
			}
			
			if ( returnString == null ) {
				m_atEnd = true;
			}
		}
		
		// After the end or a read error, "" is returned instead of null, so callers must test
		// AtEnd to tell the end from a blank line.
		if ( returnString == null ) {
			returnString = "";
		}
		
		return returnString;
	}

	@Override
	public boolean AtEnd() {
		return m_atEnd;
	}

	@Override
	public void Close() {
		if ( m_reader != null ) {
			try { 
				m_reader.close();
			} 
			catch (IOException e) {
			}
			m_reader = null;
		}
		
		if ( m_bufferedInputStream != null ) {
			try { 
				m_bufferedInputStream.close();
			} 
			catch (IOException e) {
			}
			m_bufferedInputStream = null;
		}
		
		if ( m_inputStream != null ) {
			try { 
				m_inputStream.close();
			} 
			catch (IOException e) {
			}
			m_inputStream = null;
		}
		
		if ( m_httpConnection != null ) {
			m_httpConnection.disconnect();
			m_httpConnection = null;
		}
	}
	
}
