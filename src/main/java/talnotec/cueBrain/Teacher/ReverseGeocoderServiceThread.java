/*
 * Resolves queued ReverseGeocoderRequest objects on the service thread. For each request it copies
 * the coordinates into ReverseGeocoderProperties and prepares a posting copy. It runs a
 * DatabaseThread against the geocode endpoint and parses the XML reply back into the request's
 * brief and verbose place names.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.IServiceThreadRequest;
import talnotec.cueBrain.Utility.ServiceThread;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrain.Utility.TimeProfiler;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class ReverseGeocoderServiceThread
	  extends ServiceThread
{
	private final String TAG = getClass().getSimpleName();
	private Context m_context = null;

	public ReverseGeocoderServiceThread(
			
		Context context,
		Handler messageHandler,
		int messageToReturn
		
		)
	{
		super(messageHandler, messageToReturn);
		
		// Keeps the application context rather than the passed one, so the thread does not hold on
		// to the caller's context.
		m_context = context.getApplicationContext();
	}

	@Override
	public void addRequest(IServiceThreadRequest request)
	{
		// Other request types are dropped silently, which keeps the casts in popFulfilledRequest
		// and fulfillRequest valid.
		if (request instanceof ReverseGeocoderRequest)
		{
			super.addRequest(request);
		}
	}

	@Override
	public ReverseGeocoderRequest popFulfilledRequest()
	{
		return (ReverseGeocoderRequest)super.popFulfilledRequest();
	}

	@Override
	protected void fulfillRequest(IServiceThreadRequest rawRequest)
			throws Exception {
		reverseGeocodeLocation((ReverseGeocoderRequest)rawRequest);
	}

	private void reverseGeocodeLocation(ReverseGeocoderRequest request) {
		if (request != null)
		{
			TimeProfiler profiler =
				new TimeProfiler("ReverseGeocodeLocation");
			
			ReverseGeocoderProperties
				properties = new ReverseGeocoderProperties(m_context);
			
			properties.setLatitude(request.getLatitude());
			properties.setLongitude(request.getLongitude());
			
			Properties
				propertiesToPost =
					properties.cloneForPosting();
			
			DatabaseThread thread =
				new DatabaseThread(
						m_context,
						null,
						0,
						ReverseGeocoderProperties.ABSURL_GOOGLE_MAPS_GEO,
						propertiesToPost.getProperties());
			
			thread.setResultIsXml(true);
			
			// run is called directly, so the request finishes before its error is checked.
			thread.run();
			Exception errorException = thread.getErrorException();
			// On failure the request keeps its previous place names, and the failure is only
			// logged when logging is enabled.
			if (errorException != null)
			{
				if (BuildConfig.i_log)
				{
					Log.w(TAG,
							StringEx.format(
								"Couldn't reverse geocode location: ",
								errorException.getMessage()
								)
					);
				}
			}
			else
			{
				properties.extractFromThread(thread);
				request.readFriendlyLocationFromProperties(properties);
			}

			profiler.Stop();
		}
	}
}
