/*
 * Unpacks a downloaded zip on a background thread into the folder that holds the zip. It also
 * writes a binary content_index to the owner's files folder: an int count of file entries, then
 * for each file its entry name, length as an int, and last-modified time. It stops at the first
 * zip that unpacks fully, deletes that zip and returns true. If every zip fails, it deletes the
 * index and returns false. finishUnzip then either launches the main activity or shows the
 * download failure.
 */
package com.sellaza.BCOneAndroid;

import android.os.AsyncTask;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ZipUnpackTask extends AsyncTask<File, Integer, Boolean>
{
	final AssetLoader owner;

	ZipUnpackTask(AssetLoader owner)
	{
		this.owner = owner;
	}

	/**
	 * Rejects entry names that resolve outside the folder. For example, "../x" under /d/files
	 * becomes /d/x and fails the prefix test. The added separator stops /d/files2 from matching
	 * /d/files. A null folder means the working directory.
	 */
	private static File resolveEntry(File folder, String name) throws IOException
	{
		File file = new File(folder, name);
		String base = (folder != null ? folder : new File(".")).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix))
		{
			throw new IOException("Zip entry outside target folder: " + name);
		}
		return file;
	}

	@Override
	protected Boolean doInBackground(File... params)
	{
		byte[] buffer = new byte[32 * 1024];

		// lists name, size and date of every unpacked file
		File indexFile = new File(owner.appFilesDir, "content_index");
		for (File zipFile : params)
		{
			publishProgress(0);

			BufferedOutputStream dest = null;
			DataOutputStream dos = null;
			ZipFile zipFileReader = null;

			try
			{
				// Opened fresh for each zip attempt, so a failed attempt's partial index is
				// overwritten.
				OutputStream indexOutput = new FileOutputStream(indexFile);
				BufferedOutputStream bufStream = new BufferedOutputStream(indexOutput, 4096);
				dos = new DataOutputStream(bufStream);

				zipFileReader = new ZipFile(zipFile);
				File zipFolder = zipFile.getParentFile();

				// The maximum counts every entry, folders included, to match count, which also
				// goes up for each entry.
				owner.progressBar.setMax(zipFileReader.size());
				// the index lists files only, so folder entries are not counted
				int files = 0;
				for (Enumeration all = zipFileReader.entries(); all.hasMoreElements();)
				{
					// The file count has to come before the records, so a first pass counts the
					// files before any record is written.
					files += ((ZipEntry)all.nextElement()).isDirectory() ? 0 : 1;
				}
				dos.writeInt(files);
				Enumeration e = zipFileReader.entries();
				int count = 0;
				while (e.hasMoreElements())
				{
					ZipEntry entry = (ZipEntry)e.nextElement();
					File newFile = resolveEntry(zipFolder, entry.getName());
					if (entry.isDirectory())
					{
						newFile.mkdirs();
					}
					else
					{
						// a folder's own entry may be missing or come later
						newFile.getParentFile().mkdirs();
						OutputStream fileOutput = new FileOutputStream(newFile);
						dest = new BufferedOutputStream(fileOutput, 32 * 1024);

						BufferedInputStream ins = new BufferedInputStream(zipFileReader.getInputStream(entry), 32 * 1024);

						int bufferLen = 0;
						while ((bufferLen = ins.read(buffer)) > 0)
						{
							dest.write(buffer, 0, bufferLen);
						}
						dest.close();
						dest = null;

						// the path in the zip, which ContentIndexChecker looks up under the same folder
						dos.writeUTF(entry.getName());
						dos.writeInt((int)newFile.length());
						dos.writeLong(newFile.lastModified());
					}

					++count;
					publishProgress(count);
				}

				dos.close();
				dos = null;

				zipFile.delete();
				// Returns after the first zip that succeeds, so later zips in params are not
				// touched.
				return Boolean.TRUE;
			}
			catch (Exception ex)
			{
				// Any failure, including an entry outside the folder, moves on to the next zip in
				// params.
				ex.printStackTrace();
			}
			finally
			{
				owner.closeQuietly(dest);
				owner.closeQuietly(dos);
				if (zipFileReader != null)
				{
					try { zipFileReader.close(); }
					catch (Exception ex) {}
				}
			}
		}

		// Reached only when no zip succeeded, or when params was empty.
		indexFile.delete();
		return Boolean.FALSE;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		showUnzipProgress(values);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		finishUnzip(result);
	}

	protected void showUnzipProgress(Integer... values)
	{
		owner.statusView.setText(R.string.unpacking);
		owner.progressBar.setProgress(values[0]);
		owner.progressBar.setVisibility(View.VISIBLE);
	}

	protected void finishUnzip(Boolean result)
	{
		owner.unzipTask = null;
		owner.statusView.setText(R.string.done);
		owner.progressBar.setVisibility(View.GONE);

		// true only when a zip was fully unpacked and indexed.
		if (result)
		{
			owner.launchMainActivity();
		}
		else
		{
			owner.showDownloadFailed();
		}
	}
}
