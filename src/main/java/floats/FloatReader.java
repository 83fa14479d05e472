package floats;

import engine.ResourceStore;

import java.io.DataInputStream;
import java.io.IOException;

public class FloatReader extends ResourceStore {

	/**
	 * Parse float buffer.
	 *
	 * @param in the input stream.
	 * @param values the data buffer to hold data.
	 */
	public static final void readFloats(DataInputStream in, final float[] values) throws IOException {
		// Fills the whole array in order; a stream that ends early throws EOFException with
		// earlier slots already filled.
		int i = 0;
		int count = values.length;
		while (i < count) {
			values[i++] = in.readFloat();
		}
	}
}
