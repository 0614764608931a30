/*
 * Serves images out of one bundled resource: an offset table, then the image bytes. The offset
 * table is read once into a static array. loadImage then slices the whole-file cache that loadData
 * fills, or reopens the resource and reads one entry when no cache is held. unloadData drops the
 * cache.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageBank {

	private static int[] offsets;
	private static String resourcePath = "/img/MunduImages.bfs";
	private static byte[] data = null;

	// Header: entry count, then one offset per entry, relative to the end of the header.
	private static void loadOffsets() {
		if (offsets == null) {
			try {
				DataInputStream stream = new DataInputStream(
						ImageBank.class
								.getResourceAsStream(resourcePath));
				int keyCount = stream.readInt();
				offsets = new int[keyCount];
				// The header is one int for the count plus one int per entry; with 3 entries base
				// is 4 + 12 = 16, so a stored offset 0 becomes file position 16.
				int base = (keyCount << 2) + 4;
				int index = 0;
				while (index < keyCount) {
					offsets[index] = stream.readInt() + base;
					index++;
				}
				stream.close();
			} catch (Exception ex) {
			}
		}
	}

	public static void loadData() {
		loadOffsets();

		if (data == null) {
			try {
				DataInputStream stream = new DataInputStream(
						ImageBank.class
								.getResourceAsStream(resourcePath));
				// The cache covers the file from byte 0 up to the start of entry 44; offsets are
				// file positions, so loadImage can slice it directly.
				data = new byte[offsets[44]];
				stream.readFully(data);
				stream.close();
			} catch (Exception ex) {
			}
		}
	}

	public static void unloadData() {
		data = null;
		System.gc();
	}

	private static byte[] readEntry(int index) {
		loadOffsets();
		byte[] imageData = new byte[1];
		try {
			DataInputStream stream = new DataInputStream(
					ImageBank.class
							.getResourceAsStream(resourcePath));

			// An entry runs up to the next entry's offset; if any step fails, the one-byte array
			// made above is returned.
			int size = offsets[index + 1] - offsets[index];
			int start = offsets[index];
			imageData = new byte[size];
			stream.skipBytes(start);
			stream.readFully(imageData);
			stream.close();
		} catch (Exception ex) {
		}

		return imageData;
	}

	public static Image loadImage(int index) {
		loadOffsets();

		Image image = null;
		try {
			if (data == null) {
				byte[] imageData = readEntry(index);
				image = Image.createImage(imageData, 0,
						imageData.length);
				return image;
			}

			int size = offsets[index + 1] - offsets[index];
			int start = offsets[index];
			image = Image.createImage(data, start, size);
		} catch (Exception ex) {
		}

		return image;
	}
}
