package infoworks.tools.filecrawler.generic.csv.inputformat.dateparsers;

import infoworks.tools.ExceptionHandling.IWException;

/**
 * Stand-in for the platform library (not served by any registry): the local-time parsers use
 * the JVM's zone, the others UTC; the cms ones keep microseconds, the others milliseconds.
 */
public class DateParserFactory {

    public static DateParser getDateParser(String name) {
        switch (name) {
            case "jdbc":
                return new DateParser(true, false, true);
            case "cms":
                return new DateParser(false, false, true);
            case "cmsLocalTime":
                return new DateParser(false, true, true);
            case "jodaformat":
                return new DateParser(false, false, false);
            case "jodaformatlocalTime":
                return new DateParser(false, true, false);
            default:
                throw new IWException("Date parser " + name + " is not supported");
        }
    }
}
