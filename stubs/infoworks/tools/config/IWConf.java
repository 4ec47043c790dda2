package infoworks.tools.config;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the platform library (not served by any registry): the platform configuration.
 * It holds the keys of conf.properties with the stored "configs" document over them. Where
 * nothing set it, it is read from $IW_HOME/conf/conf.properties (IW_HOME as system property or
 * environment variable), or left empty.
 */
public class IWConf {

    private static Map<String, String> conf;

    public static synchronized void setConfigForKafkaIngestion(PropertiesConfiguration fileConf, DBObject dbConf) {
        Map<String, String> merged = new HashMap<>();
        Iterator<String> keys = fileConf.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, StringUtils.join(fileConf.getStringArray(key), ","));
        }
        for (String key : dbConf.keySet()) {
            merged.put(key, String.valueOf(dbConf.get(key)));
        }
        conf = merged;
    }

    public static synchronized String get(String key, String defaultValue) {
        if (conf == null) {
            conf = new HashMap<>();
            String iwHome = System.getProperty("IW_HOME", System.getenv("IW_HOME"));
            File file = new File(iwHome + "/conf/conf.properties");
            if (iwHome != null && file.exists()) {
                try {
                    setConfigForKafkaIngestion(new PropertiesConfiguration(file), new BasicDBObject());
                } catch (ConfigurationException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        }
        String value = conf.get(key);
        return value == null ? defaultValue : value;
    }
}
