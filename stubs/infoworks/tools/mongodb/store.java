package infoworks.tools.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import infoworks.tools.config.IWConf;

import org.bson.types.ObjectId;

/**
 * Stand-in for the platform library (not served by any registry): static access to the
 * metadata store, on the MongoDB named by the platform configuration (metadb_uri, metadb_name),
 * by default the local stand-in.
 */
public class store {

    private static String uri;
    private static DB db;

    private static synchronized DB db() {
        String currentUri = IWConf.get("metadb_uri", "mongodb://localhost:27017");
        String name = IWConf.get("metadb_name", "metadb");
        if (db == null || !(currentUri + name).equals(uri)) {
            db = new MongoClient(new MongoClientURI(currentUri)).getDB(name);
            uri = currentUri + name;
        }
        return db;
    }

    /** $set of the given fields on the document with that _id (its own _id is left out). */
    public static void set(String collection, DBObject fields, ObjectId id) {
        BasicDBObject values = new BasicDBObject(fields.toMap());
        values.remove("_id");
        db().getCollection(collection).update(new BasicDBObject("_id", id), new BasicDBObject("$set", values));
    }

    public static DBObject findById(String collection, ObjectId id) {
        return db().getCollection(collection).findOne(new BasicDBObject("_id", id));
    }
}
