/*
 * Sends an HTTP POST on a background AsyncTask and hands the response body back through
 * HttpCallback on the UI thread. postBytes writes raw bytes and returns raw bytes; postForm writes
 * "data=" plus a UTF-8 string and returns the reply decoded as UTF-8. Both first turn half-width
 * and full-width spaces in the URL into underscores. When a Context is given, both show a
 * cancelable spinner until the reply arrives. Any failure gives the caller an empty result instead
 * of an exception: a zero-length array or "".
 */
package jp.obrorex.pachibo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class HttpPoster
{
	/**
	 * Only onBytesResult is called by postBytes and only onStringResult by postForm, both from
	 * onPostExecute, so they run on the UI thread; key and tag come back exactly as the caller
	 * passed them, so one callback can tell requests apart.
	 */
	public static interface HttpCallback
	{
		public void onStringResult(int key, int tag, String data);

		public void onBytesResult(int key, int tag, byte[] data);
	}

	
	/**
	 * postData may be null, in which case no request body is written. A url such as "a b" is
	 * requested as "a_b".
	 */
	static void postBytes(Context context, final HttpCallback callback, final int key, final int tag, String url, String message, final byte[] postData)
	{
		// 半角・全角スペースを「_」に置換
		final String urlN = url.replaceAll(" ", "_").replaceAll("　", "_");

		final ProgressDialog progressDialog;
		// The spinner is only a visual. Cancelling it with back does not stop the task, and the
		// callback still fires later.
		if (context != null)
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(message);
			progressDialog.show();
		} else
			progressDialog = null;

		new AsyncTask<Void, Void, byte[]>()
		{
			@Override
			protected byte[] doInBackground(Void... params)
			{
				int readSize;
				// Starting from an empty array means every exception path returns a zero-length
				// result rather than null.
				byte[] res = new byte[0];
				try
				{
					URL cgiUrl = new URL(urlN);
					HttpURLConnection http = (HttpURLConnection) cgiUrl.openConnection();
					http.setRequestMethod("POST");
					// Redirects are not followed, so the callback sees the first response itself;
					// an error status makes getInputStream throw, which falls into the IOException
					// branch and yields the empty result.
					http.setInstanceFollowRedirects(false);
					http.setDoInput(true);
					http.setDoOutput(true);
					if (postData != null)
					{
						OutputStream os = http.getOutputStream();
						os.write(postData);
						os.flush();
					}
					// getOutputStream already opens the connection, so this call only has work to
					// do when postData is null.
					http.connect();

					InputStream stream = http.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte buffer[] = new byte[1024];
					// The body is read in 1024-byte chunks until read returns -1; a 2500-byte
					// reply arrives as 1024, 1024 and 452 bytes.
					while (true)
					{
						readSize = stream.read(buffer);
						if (readSize < 0)
							break;
						bos.write(buffer, 0, readSize);
					}
					res = bos.toByteArray();
				} catch (MalformedURLException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(byte[] result)
			{
				// The callback runs before the spinner is dismissed; the dismiss is wrapped so an
				// error from a dialog whose window has gone cannot escape into the UI thread.
				if (callback != null)
					callback.onBytesResult(key, tag, result);
				try
				{
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e)
				{
				}
			}
		}.execute();
	}

	/**
	 * The body is "data=" followed by postData as UTF-8, with no URL encoding applied to postData;
	 * for postData "3" the server receives "data=3". A failed request delivers "" to
	 * onStringResult.
	 */
	static void postForm(Context context, final HttpCallback callback, final int key, final int tag, String url, String message, final String postData)
	{
		// 半角・全角スペースを「_」に置換
		final String urlN = url.replaceAll(" ", "_").replaceAll("　", "_");

		final ProgressDialog progressDialog;
		if (context != null)
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(message);
			progressDialog.show();
		} else
			progressDialog = null;

		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				try
				{
					URL cgiUrl = new URL(urlN);
					HttpURLConnection http = (HttpURLConnection) cgiUrl.openConnection();
					http.setRequestMethod("POST");
					http.setInstanceFollowRedirects(false);
					http.setDoInput(true);
					http.setDoOutput(true);
					if (postData != null)
					{
						OutputStream os = http.getOutputStream();
						os.write(("data=" + postData).getBytes("UTF-8"));
						os.flush();
					}
					http.connect();

					InputStream in = http.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte b[] = new byte[1024];
					int size = 0;
					while ((size = in.read(b)) >= 0)
					{
						baos.write(b, 0, size);
					}
					// The whole reply is collected as bytes first, so a multi-byte UTF-8 character
					// split across two 1024-byte reads is still decoded correctly.
					return new String(baos.toByteArray(), "UTF-8");
				} catch (MalformedURLException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				return "";
			}

			@Override
			protected void onPostExecute(String result)
			{
				if (callback != null)
					callback.onStringResult(key, tag, result);
				try
				{
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e)
				{
				}
			}
		}.execute();
	}
}
