/*
 * Wraps an Android Bitmap that is decoded from a stream or a file, or passed in directly, and
 * exposes its size, its pixel rows and in-place scaling. writeDitheredPng hands this object to
 * DitheredImageProvider, which writes a packed raster with one bit per pixel. It then unpacks that
 * raster into a new RGB_565 bitmap and compresses the result as PNG. getDitheredB64EncodedPng
 * Base64-encodes that PNG. scaleImage replaces the held bitmap, so later sizes, rows and dithered
 * output use the new dimensions.
 */
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zebra.sdk.util.internal.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZebraImageAndroid implements ZebraImageInternal {

	private Bitmap bitmap;

	public ZebraImageAndroid(Bitmap bitmap) {
		if (bitmap == null) {
			throw new IllegalArgumentException("bitmap arg cannot be null");
		}

		this.bitmap = bitmap;
	}

	public ZebraImageAndroid(InputStream inputStream) {
		bitmap = BitmapFactory.decodeStream(inputStream);

		// decodeStream returns null for data it cannot decode, and that case is raised as an
		// IOException that is not declared.
		if (bitmap == null) {
			throw rethrowUnchecked(new IOException("unknown image type"));
		}

	}

	public ZebraImageAndroid(String path) {
		if (path == null) {
			throw new IllegalArgumentException("image path arg cannot be null");
		}

		bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			throw rethrowUnchecked(new IOException("unknown image type"));
		}

	}

	private void removePixelPaddingFromRaster(int imageWidth, int imageHeight, ByteArrayOutputStream ditheredRaster,
			Bitmap bitMapUnpadded, int nBytesPerRow) {
		// Each raster row takes nBytesPerRow bytes, with the leftmost pixel in the high bit, and
		// bits past imageWidth in a row's last byte are skipped. For example, column 10 reads byte
		// 1 of its row at offset 2, which is bit 5 (mask 0x20).
		byte[] ditheredBitmapArray = ditheredRaster.toByteArray();

		for (int row = 0; row < imageHeight; ++row) {
			for (int column = 0; column < imageWidth; ++column) {
				int nByteWeWant = column / 8;
				int iOffsetOfByte = column - (nByteWeWant * 8);
				byte theByte = ditheredBitmapArray[nByteWeWant + (row * nBytesPerRow)];
				int nBaseOfByte = 7 - iOffsetOfByte;

				byte onOff = (byte) (((theByte & (1 << (nBaseOfByte))) != 0) ? 1 : 0);

				// A set bit becomes opaque white and a clear bit becomes opaque black.
				int rgb = onOff == 0 ? 0xff << 24 | (0 << 16) | (0 << 8) | 0 : 0xff << 24 | (0xff << 16) | (0xff << 8)
						| 0xff;
				bitMapUnpadded.setPixel(column, row, rgb);
			}
		}
	}

	@Override
	public byte[] getDitheredB64EncodedPng() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeDitheredPng(out);
		byte[] bytes = out.toByteArray();
		String base64 = Base64.encodeBytes(bytes, 8);
		return base64.getBytes();
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int[] getRow(int rowIndex) {
		int[] row = null;

		// A rowIndex at or beyond the height returns null instead of throwing.
		if (rowIndex < bitmap.getHeight()) {
			int width = bitmap.getWidth();
			row = new int[width];
			bitmap.getPixels(row, 0, width, 0, rowIndex, width, 1);
		}

		return row;
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public boolean scaleImage(int width, int height) {
		// Non-positive dimensions leave the bitmap unchanged and return false; otherwise the
		// bitmap is resampled with filtering.
		if (width > 0 && height > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			return true;
		}
		return false;
	}

	@Override
	public void writeDitheredPng(OutputStream out) {
		ByteArrayOutputStream ditheredRaster = new ByteArrayOutputStream();

		try {
			DitheredImageProvider.getDitheredImage(this, ditheredRaster);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}

		int imageWidth = getWidth();
		int imageHeight = getHeight();
		// Rounds the width up to whole bytes. A width of 10 gives 1 + 1 = 2 bytes per row, and a
		// width of 16 gives exactly 2.
		int nBytesPerRow = (getWidth() / 8) + ((getWidth() % 8 == 0) ? 0 : 1);

		Bitmap bitMapUnpadded = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		removePixelPaddingFromRaster(imageWidth, imageHeight, ditheredRaster, bitMapUnpadded, nBytesPerRow);

		bitMapUnpadded.compress(Bitmap.CompressFormat.PNG, 100, out);
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception is thrown unchanged. The
		// RuntimeException return type lets callers write "throw", so the compiler treats that
		// branch as ending.
		throw (T) thrown;
	}
}
