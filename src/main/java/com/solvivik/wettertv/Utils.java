/*
 * Fetches text over HTTP with Apache HttpClient and keeps an in-memory cache of GET responses
 * keyed by URL, alongside helpers for reading streams, checking numbers and finding image
 * rotation. getUrlData first asks checkCache, then sends a GET, a form POST or a multipart POST.
 * It turns the body into a string with generateString and stores successful GET results in one of
 * two static maps, one for image requests and one for everything else. Both maps are static
 * HashMaps shared by every caller. clearCache empties them together with the WebView cache and
 * needs the static context assigned first.
 */
package com.solvivik.wettertv;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Utils implements Constants {
	/**
	 * Non-image GET responses keyed by URL; getUrlData adds to it without any size limit.
	 */
	private static Map<String, Cache> cacheMap = new HashMap<String, Cache>();
	/**
	 * Image GET responses, kept apart from cacheMap so the size cap in getUrlData applies only to
	 * them.
	 */
	private static Map<String, Cache> cacheMapImages = new HashMap<String, Cache>();

    /**
     * Used in this file only by clearCache to build a WebView, so it must be assigned before that
     * call.
     */
    public static Context context;

	/**
	 * Looks only in the non-image cache; the two-argument form describes the result.
	 */
	public static Object[] checkCache(String url) {
		return checkCache(url, false);
	}

	// Returns { fresh, data }, where entries younger than five minutes count as fresh, or null if nothing is cached
	public static Object[] checkCache(String url, Boolean image) {
		// Ages are compared in whole seconds: an entry 299 s old is fresh, while one 300 s old is
		// stale but is still returned with false.
		long now = Calendar.getInstance().getTimeInMillis() / 1000;
		Cache cache;
		if (image) {
			cache = cacheMapImages.get(url);
		}
		else {
			cache = cacheMap.get(url);
		}
		if (cache != null) {
			if ((now - cache.date.getTimeInMillis() / 1000) < (60 * 5)) {
				return new Object[] { true, cache.data };
			} else {
				return new Object[] { false, cache.data };
			}
		} else {
			return null;
		}
	}

	public static void clearCache() {
		// A throwaway WebView is created just to call clearCache(true), which also removes the
		// disk files of the app's WebView cache.
		WebView wv = new WebView(context);
		wv.clearCache(true);
		wv.invalidate();

		cacheMap.clear();
		cacheMapImages.clear();
	}

	/**
	 * Accepts only text that Integer.parseInt takes, so "-5" is true, while "3.5", values past the
	 * int range such as "3000000000", and null are all false.
	 */
	public static boolean isNumberic(String num) {
		boolean isNum = false;
		try {
			Integer.parseInt(num);
			isNum = true;
		} catch (NumberFormatException e) {
		}
		return isNum;
	}

	/**
	 * Non-image request with no file list, so type "file" throws on the null list inside the catch
	 * and returns null.
	 */
	public static String getUrlData(String url, String type, List<NameValuePair> postData) {
		return getUrlData(url, type, postData, null, false);
	}

	/**
	 * Only GETs use the cache: a fresh cache hit returns without any request, and a stale entry is
	 * kept only as a fallback for a failed request. Type "file" sends multipart, "post" sends a
	 * form, and anything else is a GET.
	 */
	public static String getUrlData(String url, String type, List<NameValuePair> postData, ArrayList<Bitmap> files, Boolean image) {
		String getData = null;
		String getDataOld = null;
		// Any type other than "file" or "post" counts as a GET, and only GETs read or write the
		// cache; for POSTs getDataOld stays null, so every failure returns null.
		boolean get = !type.equals("file") && !type.equals("post");
		Object[] cache = get ? checkCache(url, image) : null;
		if (cache != null) {
			// A stale entry is not returned yet; it waits in getDataOld until the outcome of the
			// new request is known.
			if (cache[0].equals(false)) {
				getDataOld = (String) cache[1];
			} else {
				getData = (String) cache[1];
			}
		}
		if (getData == null) {
			try {
				URI uri = new URI(url);

				// Connecting may take up to 15 s and each socket read may block up to 30 s before
				// throwing into the catch below.
				HttpParams httpParameters = new BasicHttpParams();
			    int timeoutConnection = 15000;
			    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			    int timeoutSocket = 30000;
			    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			    
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				// Credentials are scoped to the request's host and port; a URL without an explicit
				// port gives -1, which AuthScope treats as any port.
				if (apiuser != null) {
					client.getCredentialsProvider().setCredentials(
						    new AuthScope(uri.getHost(), uri.getPort()), 
						    new UsernamePasswordCredentials(apiuser, apipw));
				}
				HttpResponse res;
				if (type.equals("file")) {
					HttpPost method = new HttpPost(uri);

					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); 

					// Each bitmap is re-encoded as JPEG at quality 80 under the same part name,
					// with file names photo_0.jpg, photo_1.jpg and so on.
					for (int i = 0; i < files.size(); i++) {
						Bitmap bitmap = files.get(i);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						byte[] data = bos.toByteArray();
						entity.addPart("weatherphoto_file", new ByteArrayBody(data, "image/jpeg", "photo_" + i + ".jpg"));
					}
					for (int j = 0; j < postData.size(); j++) {
						// The items in postData must be BasicNameValuePair; any other
						// implementation fails this cast, and the request returns null.
						BasicNameValuePair p = (BasicNameValuePair) postData.get(j);
						StringBody body = new StringBody(p.getValue(), Charset.forName("UTF-8"));
						entity.addPart(p.getName(), body);
					}
					method.setEntity(entity);
					res = client.execute(method);
				}
				else if (type.equals("post")) {
					HttpPost method = new HttpPost(uri);
					method.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
					res = client.execute(method);
				}
				else {
					HttpGet method = new HttpGet(uri);
					res = client.execute(method);
				}
				int statusCode = res.getStatusLine().getStatusCode();
				// Any status other than 200, including other 2xx codes, is treated as a failure by
				// jumping to the catch.
				if (statusCode != 200) {
					throw new Exception();
				}
				// A read error yields null here. Nothing is cached, and a stale copy is returned if
				// there is one.
				getData = generateString(res.getEntity().getContent());
				if (getData == null) {
					return getDataOld;
				}
				if (get) {
					if (image) {
						// With 20 images cached, the next insert first wipes all 20, so this map
						// never holds more than 20 entries.
						if (cacheMapImages.size() >= 20) {
							cacheMapImages.clear();
						}
						cacheMapImages.put(url, new Cache(getData));
					}
					else {
						cacheMap.put(url, new Cache(getData));
					}
				}
			} catch (Exception e) {
				// Bad URIs, timeouts, non-200 replies and upload errors all end here, and a stale
				// GET copy is preferred to returning nothing.
				e.printStackTrace();
				if (getDataOld != null) {
					return getDataOld;
				} else {
					getData = null;
				}
			}
		}
		return getData;
	}

	/**
	 * Reads line by line with the platform default charset and appends "\n" after each line, so
	 * "a\r\nb" becomes "a\nb\n". Any read error returns null, and the stream is closed only on
	 * success.
	 */
	public static String generateString(InputStream stream) {

		InputStreamReader input = new InputStreamReader(stream);
		BufferedReader reader = new BufferedReader(input);
		StringBuilder result = new StringBuilder();
		String line;

		try {
			while ((line = reader.readLine()) != null) {
				result.append(line + "\n");
			}
			stream.close();
		} catch (Exception e) {
			return null;
		}

		return result.toString();
	}

	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1. Errors are swallowed, so a
	 * failure leaves a partial copy with no signal, and neither stream is closed here.
	 */
	public static void copyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Content URIs are answered from the media store's orientation column and file URIs from the
	 * EXIF tag. Other schemes, or a query with no rows, give 0.
	 */
	public static float rotationForImage(Context context, Uri uri) throws Exception {
	    if (uri.getScheme().equals("content")) {
	        String[] projection = { Images.ImageColumns.ORIENTATION };
	        Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
	        try {
	            if (c.moveToFirst()) {
	                // The media store already records this column in degrees, so the value is
	                // returned as it is.
	                return c.getInt(0);
	            }
	        } finally {
	            c.close();
	        }
	    } else if (uri.getScheme().equals("file")) {
	        ExifInterface exif = new ExifInterface(uri.getPath());
	        return (int)exifOrientationToDegrees(
	            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
	    }
	    return 0;
	}

	/**
	 * Only the three pure rotation tags map to degrees; normal, flipped and transposed
	 * orientations all give 0.
	 */
	private static float exifOrientationToDegrees(int exifOrientation) {
	    if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
	        return 90;
	    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
	        return 180;
	    } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
	        return 270;
	    }
	    return 0;
	}
}
