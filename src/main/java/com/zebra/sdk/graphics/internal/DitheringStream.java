/*
 * Presents an image as an InputStream: first the header from Ditherer.getZebraSpecificPngHeader,
 * then the dithered image bytes. The constructor dithers the whole image into a byte array, so the
 * full stream sits in memory before the first read.
 */
package com.zebra.sdk.graphics.internal;

import com.zebra.sdk.util.internal.ReflectionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DitheringStream extends InputStream {

    private ZebraImageInternal image = null;

    private ByteArrayInputStream tempDitheredImageBuffer = null;

    private int[] headerInfo = null;

    private int headerIndex = 0;

    public DitheringStream(ZebraImageInternal image) throws IOException {
        this.image = image;
        processImage();
    }

    public DitheringStream(InputStream inputStream) throws IOException {
        // The image is built from the stream through a reflective call to the image factory.
        this((ZebraImageInternal) ReflectionUtil.invokeZebraImageFactory_getImage(inputStream));
    }

    private void processImage() throws IOException {
        headerInfo = Ditherer.getZebraSpecificPngHeader(image.getWidth(), image.getHeight());

        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        DitheredImageProvider.getDitheredImage(image, new NaughtyBitOutputStream(ba));

        tempDitheredImageBuffer = new ByteArrayInputStream(ba.toByteArray());
    }

    @Override
    public int read() {
        int byte_read = -1;

        if(headerIndex < headerInfo.length) {
            // Header entries are returned as the ints they are stored as. After the header, bytes
            // come from the buffer, which returns -1 once it is exhausted.
            byte_read = headerInfo[headerIndex];
            headerIndex++;
        }

        else {
            byte_read = tempDitheredImageBuffer.read();
        }

        return byte_read;
    }
}
