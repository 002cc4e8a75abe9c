package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.internal.ZebraPrinterFactoryHelper;

/**
 * A factory for retrieving printer language specific implementations.
 */
public class ZebraPrinterFactory {
    /**
     * Only static factory methods are offered, so instances are never created.
     */
    private ZebraPrinterFactory() {
        // Nothing to do.
    }

    /**
     * Use to create a LinkOsPrinter from an existing printer instance.
     */
    public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer) throws ConnectionException {
        // Each create overload only forwards its arguments unchanged to ZebraPrinterFactoryHelper.
        // The overloads differ in whether Link-OS information and a printer language are supplied.
        return ZebraPrinterFactoryHelper.createLinkOsPrinter(printer);
    }

    /**
     * Use to create a LinkOsPrinter from an existing printer instance and the given Link-OS information.
     */
    public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer, LinkOsInformation linkOsInformation) throws ConnectionException {
        return ZebraPrinterFactoryHelper.createLinkOsPrinter(printer, linkOsInformation);
    }

    /**
     * Use to create a LinkOsPrinter from an existing printer instance, the given Link-OS information and a printer language.
     */
    public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer, LinkOsInformation linkOsInformation, PrinterLanguage printerLanguage) throws ConnectionException {
        return ZebraPrinterFactoryHelper.createLinkOsPrinter(printer, linkOsInformation, printerLanguage);
    }

    /**
     * Use to create a LinkOsPrinter from an existing printer instance and a printer language.
     */
    public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer, PrinterLanguage printerLanguage) throws ConnectionException {
        return ZebraPrinterFactoryHelper.createLinkOsPrinter(printer, printerLanguage);
    }

    /**
     * Creates a ZebraPrinter instance for a known printer language.
     *
     * @param language
     *            the {@link PrinterLanguage} used to communicate with this
     *            printer.
     * @param connection
     *            the communication channel with the printer.
     * @return a ZebraPrinter instance.
     */
    public static ZebraPrinter getInstance(final PrinterLanguage language, Connection connection) {
        // Unlike the detecting overloads, this one declares no checked exceptions, because the
        // language is given rather than found.
        return ZebraPrinterFactoryHelper.getInstance(language, connection);
    }

    /**
     * Factory method for building a printer instance at runtime by attempting to detect the printer language.
     *
     * @param connection
     *            - A {@link Connection} implementation instance used to
     *            communicate with the printer.
     * @return A {@link ZebraPrinter} instance capable of interacting with the
     *         connected printer.
     * @throws ConnectionException
     *             if a connection could not be established between the machine
     *             and the printer.
     * @throws ZebraPrinterLanguageUnknownException
     *             if the printer language could not be determined.
     */
    public static ZebraPrinter getInstance(final Connection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        // The language is found over the connection itself. SettingsSetter opens the connection
        // before calling this overload.
        return ZebraPrinterFactoryHelper.getInstance(connection);
    }

    /**
     * Factory method for building a printer instance from a known language(s).
     *
     * @param languages
     *            - An array of printer languages to try.
     * @param connection
     *            - The communication channel with the printer.
     * @return A {@link ZebraPrinter} instance capable of interacting with the
     *         printer.
     * @throws ConnectionException
     *             Indicates there is a problem communicating with the attached
     *             physical printer.
     * @throws ZebraPrinterLanguageUnknownException
     *             Indicates that no languages specified were able to be
     *             established with the printer.
     */
    public static ZebraPrinter getInstance(final String[] languages, Connection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        // Per the contract above, an unknown-language exception means none of the listed languages
        // could be established.
        return ZebraPrinterFactoryHelper.getInstance(languages, connection);
    }

    /**
     * Use to create a LinkOsPrinter on a connection.
     */
    public static ZebraPrinterLinkOs getLinkOsPrinter(final Connection connection) throws ConnectionException {
        // The get overloads start from a Connection; the create overloads start from an existing
        // ZebraPrinter. Both forward unchanged to the helper.
        return ZebraPrinterFactoryHelper.getLinkOsPrinter(connection);
    }

    /**
     * Use to create a LinkOsPrinter on a connection with the given Link-OS information.
     */
    public static ZebraPrinterLinkOs getLinkOsPrinter(final Connection connection, final LinkOsInformation linkOsInformation) throws ConnectionException {
        return ZebraPrinterFactoryHelper.getLinkOsPrinter(connection, linkOsInformation);
    }

    /**
     * Use to create a LinkOsPrinter on a connection with the given Link-OS information and printer language.
     */
    public static ZebraPrinterLinkOs getLinkOsPrinter(final Connection connection, final LinkOsInformation linkOsInformation, final PrinterLanguage printerLanguage) throws ConnectionException {
        return ZebraPrinterFactoryHelper.getLinkOsPrinter(connection, linkOsInformation, printerLanguage);
    }

    /**
     * Use to create a LinkOsPrinter on a connection with the given printer language.
     */
    public static ZebraPrinterLinkOs getLinkOsPrinter(final Connection connection, final PrinterLanguage printerLanguage) throws ConnectionException {
        return ZebraPrinterFactoryHelper.getLinkOsPrinter(connection, printerLanguage);
    }
}
