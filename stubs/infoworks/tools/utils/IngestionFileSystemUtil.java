package infoworks.tools.utils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/** Stand-in for the platform library (not served by any registry). */
public class IngestionFileSystemUtil {

    /** The Hadoop FileSystem that holds the path. */
    public static FileSystem getFileSystem(String path) throws IOException {
        return new Path(path).getFileSystem(new Configuration());
    }
}
