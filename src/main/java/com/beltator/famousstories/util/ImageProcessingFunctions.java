/*
 * Both decoders work in two passes: a bounds-only decode reads the picture's size,
 * calculateInSampleSize picks a power-of-two divisor from it, and a second decode builds the
 * bitmap at that reduced size, so a large picture is never decoded at full size. The network
 * decoder first copies the whole response into memory, because both passes need the same bytes.
 */
package com.beltator.famousstories.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Decodes pictures from a file or from the content server, sampled down by powers of two so
 * that they are no smaller than the size asked. Both return null when the picture can't be read or
 * decoded.
 */
public class ImageProcessingFunctions {

	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A zero or negative size means the bounds pass found no picture, e.g. a missing or
		// truncated file.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/*
	 * @Downloads the picture at url; runs off the UI thread (the DownloadImageTasks)
	 */
	public Bitmap decodeSampledBitmapFromStream(String url, int reqWidth, int reqHeight) {
		byte[] data;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200 yields null, so callers keep their placeholder.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					MLog.log("Picture not served : " + url + " " + connection.getResponseCode());
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				data = out.toByteArray();
			} finally {
				// Runs on the early return as well as on the normal path.
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/*
	 * @Largest power of two that keeps both sides at or above the requested size
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 1 means no reduction, which is kept for pictures smaller than twice the requested size.
		int inSampleSize = 1;
		// Example: a 2000×1500 picture asked at 512×512 goes to 2 (1000×750); at 4 it would be
		// 500×375, below 512, so the result is 2.
		while ((options.outWidth / (inSampleSize * 2)) >= reqWidth
				&& (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
