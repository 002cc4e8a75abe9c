/* Replacement for the printer SDK's bundled CSV reader (o.b_2, not served): hands on to opencsv. */
package o;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV records with opencsv's RFC 4180 parser: fields may be quoted with '"', a quote inside
 * a quoted field is doubled, and a backslash is an ordinary character.
 */
public class b_2 {

    private CSVReader reader;

    public b_2(Reader reader) {
        this.reader = new CSVReaderBuilder(reader).withCSVParser(new RFC4180ParserBuilder().build()).build();
    }

    /**
     * @return every record, as a list the caller may change
     * @throws IOException if the data cannot be read or is not valid CSV
     */
    public List<String[]> b() throws IOException {
        try {
            return new ArrayList<String[]>(reader.readAll());
        } catch (CsvException e) {
            throw new IOException(e.getLocalizedMessage(), e);
        }
    }

    public void close() throws IOException {
        reader.close();
    }
}
