/*
 * The only constructor is private, so images come only from decoding bytes or a raw app resource;
 * the Bitmap is package-private.
 */
package engine2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.host.ActivityBase;
import engine.ResourceStore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image, MIDP Image style, over a Bitmap. The factories return null when the bytes do not
 * decode.
 */
public class Image
{
	final Bitmap bitmap;

	private Image(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public static Image createImage(byte[] data, int offset, int length)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		return bitmap == null ? null : new Image(bitmap);
	}

	/**
	 * Decodes the first size bytes of the raw resource with that id.
	 */
	public static Image fromResource(int id, int size) throws IOException
	{
		// The stream is closed in finally, whether decoding succeeds or reading throws.
		InputStream in = ActivityBase.activity.getResources().openRawResource(id);

		try
		{
			byte[] data = new byte[size];
			// size fixes the buffer length; the count that readFully returns is passed as the
			// decode length, starting at offset 0.
			return createImage(data, 0, ResourceStore.readFully(new DataInputStream(in), data));
		}
		finally
		{
			in.close();
		}
	}
}
