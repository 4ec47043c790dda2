package infoworks.tools.filecrawler.generic.parser.csv;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.config.IWConstants;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the platform library (not served by any registry): the delimited parser, on
 * univocity-parsers.
 */
public class FlatFileParserFactory {

    public static AbstractFlatFileParser getParser(String name, InputStream in, String encoding, String delimiter,
                                                   Character quote, Character escape, int maxRecordSize,
                                                   Configuration conf) {
        if (!IWConstants.CSV_PARSER_LIB_DEFAULT.equalsIgnoreCase(name)) {
            throw new IWException("Delimited parser " + name + " is not supported");
        }
        CsvParserSettings settings = new CsvParserSettings();
        settings.getFormat().setDelimiter(delimiter);
        settings.getFormat().setQuote(quote);
        settings.getFormat().setQuoteEscape(escape);
        settings.getFormat().setLineSeparator("\n");
        settings.setMaxCharsPerColumn(maxRecordSize);
        settings.setNullValue("");
        settings.setEmptyValue("");
        CsvParser parser = new CsvParser(settings);
        parser.beginParsing(in, encoding);
        return new AbstractFlatFileParser() {
            private String[] row = parser.parseNext();

            @Override
            public boolean hasNext() {
                return row != null;
            }

            @Override
            public Iterator<String> next() {
                Iterator<String> values = Arrays.asList(row).iterator();
                row = parser.parseNext();
                return values;
            }
        };
    }
}
