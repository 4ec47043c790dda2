package infoworks.tools.filecrawler.generic.parser.json;

import infoworks.tools.ExceptionHandling.IWException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

/**
 * Stand-in for the platform library (not served by any registry): "XML" parses XML into the
 * same document form as JSON (org.json's XML conversion); any other name parses JSON.
 */
public class JsonPaserFactory {

    public static AbstractFileDataParser getParser(String name) {
        if ("XML".equalsIgnoreCase(name)) {
            return new AbstractFileDataParser() {
                @Override
                public Object parse(InputStream in) throws Exception {
                    return XML.toJSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
                }
            };
        }
        return new AbstractFileDataParser() {
            @Override
            public Object parse(InputStream in) throws Exception {
                JSONTokener tokener = new JSONTokener(in);
                Object document = tokener.nextValue();
                if (!(document instanceof JSONObject || document instanceof JSONArray) || tokener.nextClean() != 0) {
                    throw new IWException("Message is not a JSON object or array");
                }
                return document;
            }
        };
    }
}
