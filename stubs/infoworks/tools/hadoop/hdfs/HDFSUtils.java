package infoworks.tools.hadoop.hdfs;

import infoworks.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/** Stand-in for the platform library (not served by any registry): file moves. */
public class HDFSUtils {

    public static void mkdirs(String path) throws IOException {
        IngestionFileSystemUtil.getFileSystem(path).mkdirs(new Path(path));
    }

    /**
     * Moves every file under src to the same relative place under target, with prefix put before
     * its name, then removes src.
     */
    public static void recusriveDirMerge(Path src, Path target, FileSystem fs, String prefix, String jobId,
                                         String jobType) throws IOException {
        for (FileStatus status : fs.listStatus(src)) {
            Path path = status.getPath();
            if (status.isDirectory()) {
                recusriveDirMerge(path, new Path(target, path.getName()), fs, prefix, jobId, jobType);
            } else {
                fs.mkdirs(target);
                if (!fs.rename(path, new Path(target, prefix + path.getName()))) {
                    throw new IOException("Could not move " + path + " to " + target);
                }
            }
        }
        fs.delete(src, true);
    }
}
