package infoworks.tools.filecrawler.generic.parser.csv;

import java.util.Iterator;

/**
 * Stand-in for the platform library (not served by any registry): reads delimited rows, one
 * per line, in order.
 */
public abstract class AbstractFlatFileParser {

    public abstract boolean hasNext();

    /** The values of the next row. */
    public abstract Iterator<String> next();
}
