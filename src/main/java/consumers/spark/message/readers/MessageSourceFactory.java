/*
 * Maps a reader name to a new source reader instance; names must match exactly and
 * case-sensitively, any other name throws IWException, and a null name throws NullPointerException
 * from the string switch.
 */
package consumers.spark.message.readers;

import infoworks.tools.ExceptionHandling.IWException;

import java.io.Serializable;

public class MessageSourceFactory implements Serializable {

    public static AbstractMessageSource getSourceReader(String reader) {
        switch (reader) {
            case "KAFKA": return new KafkaMessageReader();
            case "MapR_Streams": return new MapRStreamsMessageReader();
        }
        throw new IWException(reader + " reader type for streaming is not supported yet.");
    }
}
