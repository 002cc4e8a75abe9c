/*
 * Holds one printer's connection details and label settings in mutable fields, with no validation.
 * The discovery code divides width, height and preview length by dpi to get inches, so those
 * values are treated as dot counts there. The four-argument constructor sets only the id, name,
 * address and type, leaving every int at 0. Description and language can be set only through
 * setters.
 */
package com.zebra.channelaps.service;

public class ChannelPrinterInfo {
    private String mPrinterId;
    private String mName;
    private String mAddress;
    private String mType;
    private String mDescription;
    private String mLanguage;
    private String mModel;
    private String mMediaType;
    private int mDpi;
    private int mHeight;
    private int mWidth;
    private int mFitToPage;
    private int mPreviewLength;
    private int mPrintOrientation;
    private int mIsVariableLengthEnabled;
    private int mMediaRotation;

    /**
     * Leaves dpi, sizes and flags at 0, and model, media type, description and language null;
     * discovery treats a dpi of 0 as settings not yet known.
     */
    public ChannelPrinterInfo(String id, String name, String address, String type) {
        mPrinterId = id;
        mName = name;
        mAddress = address;
        mType = type;
    }

    /**
     * Mind the parameter order: height comes before width, and type and model come after the
     * sizes, so positional callers must match it exactly. Description and language are not set
     * here.
     */
    public ChannelPrinterInfo(String mPrinterId, String mName, String mAddress, int mDpi, int mHeight, int mWidth, String mType, String mModel, int mFitToPage, String mMediaType, int mPreviewLength, int mIsVariableLengthEnabled, int mMediaRotation, int mPrintOrientation) {
        this.mPrinterId = mPrinterId;
        this.mName = mName;
        this.mAddress = mAddress;
        this.mDpi = mDpi;
        this.mHeight = mHeight;
        this.mWidth = mWidth;
        this.mType = mType;
        this.mModel = mModel;
        this.mFitToPage = mFitToPage;
        this.mMediaType = mMediaType;
        this.mPreviewLength = mPreviewLength;
        this.mIsVariableLengthEnabled = mIsVariableLengthEnabled;
        this.mMediaRotation = mMediaRotation;
        this.mPrintOrientation = mPrintOrientation;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getConnectionType() {
        return mType;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getDpi() {
        return mDpi;
    }

    public int getFitToPage() {
        return mFitToPage;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public int getMediaRotation() {
        return mMediaRotation;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public String getModel() {
        return mModel;
    }

    public int getPreviewLength() {
        return mPreviewLength;
    }

    public int getPrintOrientation() {
        return mPrintOrientation;
    }

    public String getPrinterId() {
        return mPrinterId;
    }

    public String getPrinterName() {
        return mName;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * True only when the media type equals "continuous", ignoring case, and the flag is exactly 1.
     * For example, "Continuous" with 1 gives true, "continuous" with 2 gives false, and any other
     * media type gives false whatever the flag. It calls equalsIgnoreCase on the media type, so
     * that field must be non-null; the four-argument constructor leaves it null until setMediaType
     * is called.
     */
    public boolean isVariableLengthEnabled() {
        return mMediaType.equalsIgnoreCase("continuous") && mIsVariableLengthEnabled == 1;
    }

    /**
     * For USB printers, discovery replaces this with the current device path, and PrinterManager
     * compares the new value with the old one to decide whether to rebuild its ChannelPrinter.
     */
    public void setAddress(String address) {
        this.mAddress = address;
    }

    public void setConnectionType(String type) {
        this.mType = type;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setDpi(int dpi) {
        this.mDpi = dpi;
    }

    public void setFitToPage(int fitToPage) {
        this.mFitToPage = fitToPage;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    public void setMediaRotation(int mMediaRotation) {
        this.mMediaRotation = mMediaRotation;
    }

    public void setMediaType(String mediaType) {
        this.mMediaType = mediaType;
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    public void setPreviewLength(int previewLength) {
        this.mPreviewLength = previewLength;
    }

    public void setPrintOrientation(int printOrientation) {
        this.mPrintOrientation = printOrientation;
    }

    public void setPrinterId(String printerId) {
        this.mPrinterId = printerId;
    }

    public void setPrinterName(String printerName) {
        this.mName = printerName;
    }

    /**
     * The raw int is stored as given; isVariableLengthEnabled counts only the value 1 as enabled.
     */
    public void setVariableLengthEnabled(int isVariableLengthEnabled) {
        this.mIsVariableLengthEnabled = isVariableLengthEnabled;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }
}
