/*
 * Finds the elevation of a coordinate, first from the local elevationLookup table and otherwise
 * from the Google Elevation web service, and reports it asynchronously to one ElevationListener. A
 * good web answer is written back to the table with a bounding box around the point, so later
 * lookups that fall inside that box are answered locally. setListener must come before lookup,
 * because lookup does nothing without a listener; cancel detaches and drops the pending request.
 */
package com.lanteza.meter;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ElevationLookup
{
	private HttpConnection request;
	private ElevationListener listener;

	/**
	 * Stores the elevation with the box that Utils.boundsAround builds from the resolution;
	 * queryElevation later matches against that box, not the exact point.
	 */
	private static void storeElevation(final double lat_1, final double lon_1, final double elevation, double resolution)
	{
		final Utils.LatLngPair adjustedBounds = Utils.boundsAround(lat_1, lon_1, resolution);
		final double minLat = adjustedBounds.northWest.latitude;
		final double minLon = adjustedBounds.northWest.longitude;
		final double maxLat = adjustedBounds.southEast.latitude;
		final double maxLon = adjustedBounds.southEast.longitude;
		SQLStatement statement = SQLStatement.getCachedStatement("INSERT INTO elevationLookup(lat, lng, elevation, resolution, nwLat, nwLng, seLat, seLng) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		statement.bindDouble(lat_1);
		statement.bindDouble(lon_1);
		statement.bindDouble(elevation);
		statement.bindDouble(resolution);
		statement.bindDouble(minLat);
		statement.bindDouble(minLon);
		statement.bindDouble(maxLat);
		statement.bindDouble(maxLon);
		statement.step();
		statement.deactivate();
	}

	private static Double queryElevation(double lat, double lng)
	{
		// Matches rows whose box contains the point, latitude between seLat and nwLat and
		// longitude between nwLng and seLng, and takes the smallest resolution; with no row, step
		// is false and null is returned.
		final SQLStatement statement = SQLStatement.getCachedStatement("SELECT elevation FROM elevationLookup WHERE ? <= nwLat AND ? >= seLat AND ? >= nwLng AND ? <= seLng ORDER BY resolution ASC LIMIT 1");
		statement.bindDouble(lat);
		statement.bindDouble(lat);
		statement.bindDouble(lng);
		statement.bindDouble(lng);
		Double elevation = statement.step() ? Double.valueOf(statement.columnDouble()) : null;
		statement.deactivate();
		return elevation;
	}

	void cancel()
	{
		// The request's listener is cleared before it is cancelled, and the field is nulled so
		// that a second cancel does nothing.
		if(request != null)
		{
			request.setListener(null);
			request.cancel();
			request = null;
		}
	}
	
	// Answers from the local cache when possible, otherwise asks the elevation web service
	void lookup(double lat, double lng)
	{
		// With no listener, neither the cache nor the network is touched.
		if(listener == null)
		{
			return;
		}
		Double elevation = queryElevation(lat, lng);
		if(elevation != null)
		{
			if(listener != null)
			{
				listener.onElevation(this, elevation);
			}
			// An analytics event records a cache hit as 1 and a miss as 0.
			Bundle params = new Bundle();
			params.putInt("elevation_lookup", 1);
			EventLoggerStubs.logEvent("ab_elevation_lookup", params);
		}
		else
		{
			Bundle params = new Bundle();
			params.putInt("elevation_lookup", 0);
			EventLoggerStubs.logEvent("ab_elevation_lookup", params);
			String url = Utils.format("https://maps.googleapis.com/maps/api/elevation/json?locations=%f,%f&key=YOUR_API_KEY", lat, lng);
			// Only one request is kept; a newer lookup cancels the pending one before opening its
			// own.
			if(request != null)
			{
				request.cancel();
			}
			request = HttpConnection.open(url, true, new HttpConnection.ConnectionDelegate()
			{
				@Override
				void onError(HttpConnection conn, Exception e)
				{
					if(e != null)
					{
						ApplicationLog.logFormatted("ElevationLookup httpConnection", "didFail, message=\"%s\"", e.getLocalizedMessage());
					}
					else
					{
						ApplicationLog.logPair("ElevationLookup httpConnection", "didFail");
					}
					if(listener != null)
					{
						listener.onError(ElevationLookup.this, e);
					}
				}
				
				@Override
				void onFinished(HttpConnection conn)
				{
					int status = conn.getStatusCode();
					// A missing header becomes the empty string, so the startsWith checks below
					// never see null.
					String contentType = (conn.getHeaders() != null) ? (String) conn.getHeaders().get("Content-Type") : null;
					if(contentType == null)
					{
						contentType = "";
					}
					
					boolean isText = contentType.startsWith("text/") || contentType.startsWith("application/json") || contentType.startsWith("application/x-www-form-urlencoded");
					byte[] data = conn.getResponseData();
					int dataLength = (data != null) ? data.length : 0;
					// The body is decoded only for non-empty, text-like content types; anything
					// else leaves payload null and goes to the failure path.
					String payload = (dataLength > 0 && isText) ? Utils.bytesToString(data) : null;
					
					// Only a 200 response with a JSON content type and a decoded body is parsed.
					if(status == 200 && contentType.startsWith("application/json") && payload != null)
					{
						try
						{
							JSONObject json = new JSONObject(payload);
							String netStatus = Utils.jsonString(json, "status");
							// A non-OK status, empty results, missing elevation or a JSON error
							// all fall through to the failure logs below, and the listener then
							// gets an error.
							if(netStatus != null && netStatus.equals("OK"))
							{
								JSONArray results = json.optJSONArray("results");
								if(results != null && results.length() > 0)
								{
									JSONObject resultDict = results.getJSONObject(0);
									if(resultDict != null && resultDict.has("elevation"))
									{
										double elevation = resultDict.getDouble("elevation");
										// Resolution is never stored below 50
										double resolution = 50.0;
										if(resultDict.has("resolution"))
										{
											double d = resultDict.getDouble("resolution");
											// A reported resolution of 30 is raised to 50, while
											// 152 is kept as is.
											if(d >= resolution)
											{
												resolution = d;
											}
										}
										// The value is cached before the listener hears it, so a
										// lookup made from onElevation already finds it locally.
										storeElevation(lat, lng, elevation, resolution);
										if(listener != null)
										{
											listener.onElevation(ElevationLookup.this, elevation);
										}
										// Returning here skips the failure logs and the error
										// callback below.
										return;
									}
								}
							}
						}
						catch(JSONException ignored)
						{
						}
					}
					String pretty;
					// Long bodies are cut to 512 characters before logging.
					if(payload != null && payload.length() > 512)
					{
						pretty = Utils.truncate(payload, 512);
					}
					else
					{
						pretty = payload;
					}
					ApplicationLog.logFormatted("ElevationLookup httpConnectionDidFinish", "failed, status=%d, url=%s, contentType=\"%s\", dataLength=%d", status, conn.getUrlString(), contentType, dataLength);
					ApplicationLog.logFormatted("ElevationLookup httpConnectionDidFinish", "textResponse, %s", (pretty != null) ? pretty : "");
					if(listener != null)
					{
						// The error carries only the HTTP status, so a 200 whose body held no
						// usable elevation reports "status=200".
						listener.onError(ElevationLookup.this, new Exception(Utils.format("status=%d", status)));
					}
				}
			});
		}
	}
	
	/**
	 * onElevation receives a cached or fetched value; onError receives a failed request or an
	 * unusable response.
	 */
	abstract static class ElevationListener
	{
		abstract void onError(ElevationLookup lookup, Exception error);
		
		abstract void onElevation(ElevationLookup lookup, double elevation);
	}
	
	void setListener(ElevationListener listener)
	{
		this.listener = listener;
	}
}
