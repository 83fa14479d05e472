/*
 * Downloads each requested URL into its target folder on a background thread, reporting progress
 * from 0 to 100 on the owner's progress bar. downloadAll calls downloadFile for each request, then
 * reads the first bytes of the saved file. If they are not a zip header, it looks in them for a
 * frame page's link to a zip and downloads that file instead. Each result is either an absolute
 * path or a string containing "not found" or "error". finishDownload releases the owner's wifi
 * lock and acts on result[0] alone: it unzips, downloads again, or reports failure.
 */
package com.sellaza.BCOneAndroid;

import android.os.AsyncTask;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask extends AsyncTask<DownloadRequest, Integer, String[]>
{
	final AssetLoader owner;

	DownloadTask(AssetLoader owner)
	{
		this.owner = owner;
	}

	/**
	 * Returns the absolute path of the written file. It returns "not found" when a
	 * FileNotFoundException is thrown while opening the output or the connection, and "error: "
	 * plus the message for any other IOException.
	 */
	private String downloadFile(URL url, File dest, String fname, byte[] buffer)
	{
		long startTime = System.currentTimeMillis();
		long bytesRead = 0L;

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		String result = null;
		// Only the last path segment of fname is kept, so "/files/res.zip" is saved as
		// dest/res.zip.
		File outFile = new File(dest, new File(fname).getName());

		publishProgress(0);
		try
		{
			FileOutputStream outF = new FileOutputStream(outFile, bytesRead > 0);
			out = new BufferedOutputStream(outF);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			if (bytesRead > 0)
			{
				httpConnection.setRequestProperty("range", "bytes=" + bytesRead + "-");
			}

			httpConnection.connect();

			int fileSize = httpConnection.getContentLength();
			// -1 (no Content-Length, e.g. chunked) reads to the end of the stream, with no progress steps
			if (fileSize != 0)
			{
				// Divides the file into about 100 steps. For a 250000-byte file each step is 2500
				// bytes, and the value published is bytesRead/2500 + 1. Math.max keeps the step at
				// least 1 byte for files under 100 bytes. With no length, the step is so large
				// that it is never reached.
				int bytesPerProgress = fileSize < 0 ? Integer.MAX_VALUE : Math.max(1, (fileSize + (int)(bytesRead)) / 100);
				publishProgress((int)(bytesRead / bytesPerProgress) + 1);

				in = new BufferedInputStream(url.openStream());

				int numRead = 0;

				int progressCount = 0;
				while ((numRead = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, numRead);
					bytesRead += numRead;
					progressCount += numRead;
					if (progressCount >= bytesPerProgress)
					{
						publishProgress((int)(bytesRead / bytesPerProgress) + 1);
						// Flushes at each progress step so the written data keeps pace with the
						// progress shown.
						out.flush();
						progressCount = 0;
					}
				}
			}

			// Sent even when the length is 0 and nothing was read, so the bar always ends full.
			publishProgress(100);
			result = outFile.getAbsolutePath();
		}
		catch (java.io.FileNotFoundException ex)
		{
			result = "not found";
		}
		catch (java.io.IOException ex)
		{
			result = "error: " + ex.getMessage();
		}
		finally
		{
			owner.closeQuietly(in);
			owner.closeQuietly(out);
		}

		return result;
	}

	/**
	 * Tests for the zip local file header signature "PK" 3 4. The caller's 32 KiB buffer always
	 * has at least the four bytes this reads.
	 */
	private boolean isZipHeader(byte[] buffer)
	{
		return buffer[0] == 'P' &&
			buffer[1] == 'K' &&
			buffer[2] == 0x3 &&
			buffer[3] == 0x4;
	}

	@Override
	protected String[] doInBackground(DownloadRequest... params)
	{
		return downloadAll(params);
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		showDownloadProgress(values);
	}

	@Override
	protected void onPostExecute(String[] result)
	{
		finishDownload(result);
	}
	
	/**
	 * Runs on the UI thread. values[0] is in the 0 to 100 range set by setMax(100) in downloadAll.
	 */
	protected void showDownloadProgress(Integer... values)
	{
		owner.statusView.setText(R.string.downloading);
		owner.progressBar.setProgress(values[0]);
		owner.progressBar.setVisibility(View.VISIBLE);
	}

	protected void finishDownload(String[] result)
	{
		owner.wifiLock.release();
		owner.downloadTask = null;

		owner.statusView.setText(R.string.done);

		// A first "not found" triggers one redownloadResources call. Once the owner's
		// fallbackRequested is set, "not found" counts as a failure like "error".
		if (result[0].contains("error") || (result[0].contains("not found") && owner.fallbackRequested))
		{
			owner.showDownloadFailed();
		}
		else if (result[0].contains("not found"))
		{
			owner.redownloadResources();
		}
		else
		{
			File outFile = new File(result[0]);
			owner.startUnzip(outFile);
		}
	}

	/**
	 * One 32 KiB buffer is shared by every download and by the header check. rI keeps each result
	 * at the same index as its request, including failed ones.
	 */
	protected String[] downloadAll(DownloadRequest... requests)
	{
		String[] result = new String[requests.length];

		byte[] buffer = new byte[32 * 1024];

		owner.progressBar.setMax(100);
		
		int rI = 0;
		for (DownloadRequest req : requests)
		{
			result[rI] = downloadFile(req.url, req.target, req.url.getFile(), buffer);
			if (result[rI].contains("error") || result[rI].contains("not found"))
			{
				++rI;
				continue;
			}
			
			BufferedInputStream firstBytesIn = null;
			try
			{
				File firstBytesFile = new File(result[rI]);
				FileInputStream firstBytesInFile = new FileInputStream(firstBytesFile);
				firstBytesIn = new BufferedInputStream(firstBytesInFile);
				// Only the start of the file is needed, for the header test and the link search.
				firstBytesIn.read(buffer);
				owner.closeQuietly(firstBytesIn);
				firstBytesIn = null;

				// not a zip: an HTML frameset page whose mainFrame src points to the zip
				if (!isZipHeader(buffer))
				{
					String text = new String(buffer);
					int srcIndex = text.indexOf("<frame name=\"mainFrame\" src=\"");
					int extIndex = text.indexOf(".zip\"", srcIndex);
					if (srcIndex < 0 || extIndex < 0)
					{
						result[rI] = "error: unexpected fileformat.";
					}
					else
					{
						// Adding 29 skips the `<frame name="mainFrame" src="` marker. Adding 4
						// keeps ".zip" but drops the closing quote.
						text = text.substring(srcIndex + 29, extIndex + 4);
						text = text.replaceAll("//", "/");
						text = text.replaceAll("http:/", "http://");

						// a malformed link throws MalformedURLException, an IOException caught below
						URL url = new URL(text);
						String urlFile = url.getFile();
						// Changes "/dl/res.zip" into "/dl/res_2.zip", and downloadFile then saves
						// it as res_2.zip, next to the page it replaces.
						String zipName = urlFile.substring(0, urlFile.length() - 4) + "_2.zip";

						result[rI] = downloadFile(url, req.target, zipName, buffer);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				result[rI] = "not found";
			}
			catch (IOException ex)
			{
				result[rI] = "error: " + ex.getMessage();
			}
			finally
			{
				if (firstBytesIn != null)
				{
					owner.closeQuietly(firstBytesIn);
				}
			}

			++rI;
		}

		return result;
	}
}
