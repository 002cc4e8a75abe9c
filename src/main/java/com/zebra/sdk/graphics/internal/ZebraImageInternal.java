/*
 * Extends the public image type with row access, in-place scaling and dithered PNG output, either
 * raw or Base64-encoded.
 */
package com.zebra.sdk.graphics.internal;

import com.zebra.sdk.graphics.ZebraImageI;

import java.io.OutputStream;

public interface ZebraImageInternal extends ZebraImageI {
	public byte[] getDitheredB64EncodedPng();

	public int[] getRow(int currentIndex);

	public boolean scaleImage(int width, int height);

	public void writeDitheredPng(OutputStream out);
}
