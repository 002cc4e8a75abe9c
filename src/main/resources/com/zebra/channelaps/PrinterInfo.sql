-- PrinterInfo.db: the saved printers. The Dart side creates this database; DatabaseHelper and the
-- print service only read it. Sizes are in dots; fitToPage and variableLength are 0/1 flags;
-- connection_type is 'network', 'bluetooth' or 'usb'; mac_address is ip[:port], a MAC or a USB
-- device name.
CREATE TABLE printer_info (
    printer_id TEXT PRIMARY KEY,
    friendly_name TEXT,
    mac_address TEXT,
    connection_type TEXT,
    dpi INTEGER,
    width INTEGER,
    length INTEGER,
    model TEXT,
    fitToPage INTEGER,
    previewLength INTEGER,
    variableLength INTEGER,
    orientation INTEGER,
    media_type TEXT,
    mediaRotation INTEGER,
    serial_number TEXT
);
