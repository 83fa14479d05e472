package com.sellaza.BCOneAndroid;

import android.os.AsyncTask;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Checks that every file listed in the content index exists in resourceDir with the listed size.
 * True launches the main activity; false moves on to the network check.
 */
class ContentIndexChecker extends AsyncTask<File, Integer, Boolean> {
	final AssetLoader owner;

	ContentIndexChecker(AssetLoader activity) {
		super();
		this.owner = activity;
	}

	@Override
	protected Boolean doInBackground(File... params) {
		// Short delay before checking
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}

		// Check that the index file exists and is not empty
		File index = params[0];
		boolean result = false;
		// A missing or empty index fails the check, which leads to a download.
		if (index.exists() && (index.length() > 0)) {
			// Compare the content index with the content, file by file
			DataInputStream stream = null;
			InputStream fstream = null;
			try {
				// Index format (DataInput, big-endian): int file count, then for each file a
				// modified UTF-8 name, an int size and a long that is skipped.
				fstream = new FileInputStream(index);
				// Get the object of DataInputStream
				stream = new DataInputStream(new BufferedInputStream(fstream));

				// First, read the number of files
				int fileCount = stream.readInt();
				owner.progressBar.setMax(fileCount);
				this.publishProgress(0);

				// read each (name, size) couple and check the file
				int fileIndex = 0;
				while (fileIndex < fileCount) {
					// First, read file path name as UTF-8 String
					String fileName = stream.readUTF();
					// Second, read file size as an Integer value
					int fileSize = stream.readInt();
					// Third, read and skip a Long value
					stream.readLong();

					// Check the file
					File checkedFile = new File(owner.resourceDir, fileName);
					// The first missing or wrong-sized file stops the loop with fileIndex below
					// fileCount, so result stays false.
					if (!checkedFile.exists()) {
						result = false;
						break;
					}
					if (checkedFile.length() != fileSize) {
						result = false;
						break;
					}

					this.publishProgress(fileIndex);

					fileIndex++;
				}

				// If all files exist and have the correct size,
				// it's good enough for now.
				if (fileIndex >= fileCount) {
					// Only a full pass succeeds; a count of zero or less passes at once.
					stream.close();
					result = true;
				}
			} catch (Exception e) {
				// A truncated or unreadable index leaves result false.
				e.printStackTrace();
			} finally {
				// Closing the file stream releases the file even when the reader chain was not
				// closed.
				owner.closeQuietly(fstream);
			}
		}

		return result;
	}

	protected void showResult(Boolean result) {
		owner.statusView.setText(R.string.done);

		// If the index is good. Launch the main activity
		if (result) {
			owner.launchMainActivity();
		} else {
			// Otherwise, download the resources
			owner.checkNetwork();
		}
	}

	protected void showProgress(Integer... values) {
		// Indicate the progress of the index check.
		owner.statusView.setText(R.string.checking_index);
		owner.progressBar.setProgress(values[0].intValue());
		owner.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		showProgress(values);
	}

}
