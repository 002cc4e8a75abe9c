package com.zebra.sdk.util.internal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utilities for handling .zip files.
 * 
 */
public class ZipUtil {

    /**
     * One stream chain is shared by every read method, so each read reopens the file from its
     * start and closes whatever chain an earlier call left open.
     */
    private final String pathToZipFile;
    private FileInputStream fis = null;
    private ZipInputStream zin = null;
    private BufferedInputStream bis = null;

    /**
     * ZipUtil
     * @param pathToZipFile the location of the file
     */
    public ZipUtil(String pathToZipFile) {
        this.pathToZipFile = pathToZipFile;
    }

    /**
     * Closing first means a stream returned by getInputStreamToEntry stops working at the next
     * read call on this instance.
     */
    private void openStreams() throws IOException {

        closeStreams();

        fis = new FileInputStream(pathToZipFile);
        bis = new BufferedInputStream(fis);
        zin = new ZipInputStream(bis);
    }

    /**
     * Loads every entry fully into memory, with its extra field. An entry whose extraction throws
     * fails the whole read, so no rewrite leaves it out of the file. Duplicate names collapse to
     * one entry because EntryData compares by name.
     */
    private Set<EntryData> readEntries() throws IOException {

        final List<String> entryNames = getEntryNames();
        final Set<EntryData> entries = new HashSet<EntryData>();

        for (String entryName : entryNames) {
            entries.add(new EntryData(entryName, extractEntry(entryName), extractExtraFromEntry(entryName)));
        }
        // extractExtraFromEntry returns with the streams open.
        closeStreams();

        return entries;
    }

    /**
     * Builds the new archive in memory and replaces the file only once it is complete, so a failed
     * write leaves the archive as it was. The set is written in HashSet iteration order, so the
     * original entry order is not kept. An entry with neither data nor a file is written empty.
     */
    private void writeEntries(Set<EntryData> entries) throws IOException {

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final ZipOutputStream zos = new ZipOutputStream(bos);

        for (EntryData e : entries) {

            final ZipEntry theEntry = new ZipEntry(e.name);

            if (e.extraData != null) {
                theEntry.setExtra(e.extraData);
            }

            zos.putNextEntry(theEntry);

            if (e.srcData != null) {
                zos.write(e.srcData);
            } else if (e.srcFile != null) {
                try (FileInputStream sFis = new FileInputStream(e.srcFile)) {
                    byte[] buf = new byte[16384];

                    while (sFis.available() > 0) {
                        zos.write(buf, 0, sFis.read(buf));
                    }
                }
            }

            zos.closeEntry();
        }

        zos.close();
        Files.write(new File(pathToZipFile).toPath(), bos.toByteArray());
    }

    /**
     * AddEntry by file
     * @param entryName the name of the entry
     * @param file the file to add
     * @throws IOException if the file could not be read/written
     */
    public void addEntry(String entryName, File file) throws IOException {
        addEntry(entryName, file, null);
    }

    /**
     * AddEntry by file
     * @param entryName the name of the entry
     * @param file the file to add
     * @param extraData extra data field added to the entry
     * @throws IOException if the file could not be read/written
     */
    public void addEntry(String entryName, File file, byte[] extraData) throws IOException {

        if (pathToZipFile == null || pathToZipFile.isEmpty() || entryName == null || entryName.isEmpty() || file == null) {
            throw new IllegalArgumentException();
        }

        // The old entry must be gone before adding, because Set.add keeps an existing equal
        // element and would drop the new contents. The archive is rewritten twice per call.
        removeEntry(entryName);
        final Set<EntryData> entries = readEntries();
        entries.add(new EntryData(entryName, file, extraData));
        writeEntries(entries);
    }

    /**
     * AddEntry by byte[]
     * @param entryName the name of the entry
     * @param data byte data to create a file
     * @throws IOException if the file could not be read/written
     */
    public void addEntry(String entryName, byte[] data) throws IOException {
        addEntry(entryName, data, null);
    }

    /**
     * AddEntry
     * @param entryName the name of the entry
     * @param data the byte array which represents the entry
     * @param extraData extra data field added to the entry
     * @throws IOException if the file could not be read/written
     */
    public void addEntry(String entryName, byte[] data, byte[] extraData) throws IOException {

        if (pathToZipFile == null || pathToZipFile.isEmpty() || entryName == null || entryName.isEmpty() || data == null) {
            throw new IllegalArgumentException();
        }

        removeEntry(entryName);
        final Set<EntryData> entries = readEntries();
        entries.add(new EntryData(entryName, data, extraData));
        writeEntries(entries);
    }

    /**
     * Close the zip streams
     * @throws IOException if a stream could not be closed
     */
    public void closeStreams() throws IOException {

        // Outermost stream first. Each field is nulled, so a second call does nothing.
        if (zin != null) {
            zin.close();
            zin = null;
        }

        if (bis != null) {
            bis.close();
            bis = null;
        }

        if (fis != null) {
            fis.close();
            fis = null;
        }
    }

    /**
     * Contains a entry
     * @param entryName the name of the entry
     * @return true if entry is found, false otherwise
     */
    public boolean containsEntry(String entryName) {
        boolean found = false;
        try {
            openStreams();

            ZipEntry theEntry;
            // Scans to the end rather than stopping at the first match, leaving no entry open when
            // the streams are closed.
            do {
                if ((theEntry = zin.getNextEntry()) != null) {
                    if (theEntry.getName().equals(entryName))
                        found = true;
                }
            } while (theEntry != null);
            closeStreams();

            return found;

        } catch (IOException e) {
        }

        // Reached only after an IOException, such as a missing file; returns whatever was found
        // before the failure.
        return found;
    }

    /**
     * Extract a single entry to an output file
     * @param destFilePath the path to extract entry to
     * @param entryName the name of the entry
     * @throws IOException if the file could not be read/written
     */
    public void extractEntry(String destFilePath, String entryName) throws IOException {

        openStreams();

        try {
            ZipEntry theEntry;
            // Every entry with a matching name is written to the same path, so a later duplicate
            // overwrites an earlier one. If nothing matches, no file is created.
            while ((theEntry = zin.getNextEntry()) != null) {
                if (theEntry.getName().equals(entryName)) {
                    try (FileOutputStream fos = new FileOutputStream(destFilePath)) {
                        byte[] buf = new byte[16384];
                        int length;

                        while ((length = zin.read(buf)) != -1) {
                            fos.write(buf, 0, length);
                        }
                    }
                }
            }
        } finally {
            closeStreams();
        }
    }

    /**
     * Extract entry
     * @param entryName the name of the entry
     * @return a byte array of the entry
     * @throws IOException if the file could not be read/written
     */
    public byte[] extractEntry(String entryName) throws IOException {

        InputStream is = getInputStreamToEntry(entryName);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        byte[] buf = new byte[16384];
        int length;

        // A null stream means the entry is absent, which gives an empty array. A missing entry and
        // an empty entry therefore look the same. ZipInputStream returns -1 at the end of the
        // current entry, so only that entry's bytes are copied.
        while (is != null && (length = is.read(buf)) != -1) {
            os.write(buf, 0, length);
        }

        byte[] outputData = os.toByteArray();

        closeStreams();

        return outputData;
    }

    /**
     * Extract extra field data from an entry
     * @param entryName the name of the entry
     * @return a byte array of the entry extra data
     * @throws IOException if the file could not be read/written
     */
    public byte[] extractExtraFromEntry(String entryName) throws IOException {

        openStreams();

        ZipEntry theEntry;
        while ((theEntry = zin.getNextEntry()) != null) {
            if (theEntry.getName().equals(entryName)) {
                // Returns with the streams still open; the next read call or closeStreams releases
                // them.
                return theEntry.getExtra();
            }
        }

        closeStreams();

        return null;
    }

    /**
     * Text contents of an entry
     * @param entryName the name of the entry
     * @return String contents of the entry
     * @throws IOException if the file could not be read/written
     */
    public String getEntryContents(String entryName) throws IOException {
        // Decoded as UTF-8; a missing entry yields an empty string.
        return new String(extractEntry(entryName), "utf8");
    }

    /**
     * Text contents of an extra field
     * @param entryName the name of the entry
     * @return String contents of the entry
     * @throws IOException if the file could not be read/written
     */
    public String getEntryExtraContent(String entryName) throws IOException {
        byte[] data = extractExtraFromEntry(entryName);

        if (data == null)
            return "";

        return new String(data, "utf8");
    }

    /**
     * Get entry names
     * @return a list of the entry names
     * @throws IOException if the file could not be read
     */
    public List<String> getEntryNames() throws IOException {

        List<String> entryNames = new ArrayList<String>();

        try {
            openStreams();

            ZipEntry theEntry;

            // Names come in archive order and duplicates are kept. A missing file gives no names;
            // any other IOException is thrown, so no caller takes a partial list for the whole.
            while ((theEntry = zin.getNextEntry()) != null) {
                entryNames.add(theEntry.getName());
            }

            closeStreams();
        } catch (FileNotFoundException e) {
        }

        return entryNames;
    }

    /**
     * Get input stream to entry
     * @param entryName the name of the entry
     * @return the input stream if the entry was found
     * @throws IOException if the file could not be read/written
     */
    public InputStream getInputStreamToEntry(String entryName) throws IOException {

        openStreams();

        ZipEntry theEntry;
        while ((theEntry = zin.getNextEntry()) != null) {
            if (theEntry.getName().equals(entryName)) {
                // The shared stream is positioned at this entry and ends where the entry ends. The
                // caller should call closeStreams when done.
                return zin;
            }
        }

        closeStreams();

        return null;
    }

    /**
     * Drop an entry
     * @param entryName the name of the entry
     * @throws IOException if the file could not be read/written
     */
    public void removeEntry(String entryName) throws IOException {

        if (pathToZipFile == null || pathToZipFile.isEmpty() || entryName == null || entryName.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // Rewrites the whole archive even when no entry has this name.
        final Set<EntryData> entries = readEntries();

        entries.remove(new EntryData(entryName));
        writeEntries(entries);
    }

    /**
     * Identity is the entry name alone, so a set holds at most one EntryData per name.
     */
    class EntryData {
        String name;
        File srcFile = null;
        byte[] srcData = null;
        byte[] extraData;

        public EntryData(String name) {
            this.name = name;
        }

        public EntryData(String name, File file) {
            this.name = name;
            this.srcFile = file;
        }

        public EntryData(String name, File file, byte[] extraData) {
            this.name = name;
            this.srcFile = file;
            this.extraData = extraData;
        }

        public EntryData(String name, byte[] data) {
            this.name = name;
            this.srcData = data;
        }

        public EntryData(String name, byte[] data, byte[] extraData) {
            this.name = name;
            this.srcData = data;
            this.extraData = extraData;
        }

        @Override
        public boolean equals(Object rhs) {
            return ((EntryData) rhs).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
}
