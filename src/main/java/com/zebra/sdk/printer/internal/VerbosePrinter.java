package com.zebra.sdk.printer.internal;

/**
 * Progress text for standard output, written only when verbose.
 */
public class VerbosePrinter {

    private boolean verbose;

    public VerbosePrinter(boolean verbose) {
        this.verbose = verbose;
    }

    public void print(String text) {
        if (verbose) {
            System.out.print(text);
        }
    }

    public void println(String text) {
        if (verbose) {
            System.out.println(text);
        }
    }
}
