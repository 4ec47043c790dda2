package infoworks.tools.filecrawler.generic.parser.json;

import java.io.InputStream;

/**
 * Stand-in for the platform library (not served by any registry): parses a whole message into
 * a document of org.json objects and arrays.
 */
public abstract class AbstractFileDataParser {

    public abstract Object parse(InputStream in) throws Exception;
}
