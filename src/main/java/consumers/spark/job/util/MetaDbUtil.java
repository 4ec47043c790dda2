/*
 * Wraps one MongoDB database, named by the job arguments, behind helpers that find, insert and
 * update documents by _id.
 */
package consumers.spark.job.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import org.bson.types.ObjectId;

/**
 * The job's metadata store: the MongoDB database metaDB at metadbURI.
 */
public class MetaDbUtil {

    private final DB db;

    public MetaDbUtil(JobArguments ja) {
        // Each instance opens its own MongoClient from the URI and keeps it for its lifetime.
        this.db = new MongoClient(new MongoClientURI(ja.getMetadbURI())).getDB(ja.getDefaultMetaDB());
    }

    public DBObject findOne(String collection, DBObject query) {
        // findOne returns null when no document matches.
        return db.getCollection(collection).findOne(query);
    }

    public DBObject getObjectById(String collection, ObjectId id) {
        return findOne(collection, new BasicDBObject("_id", id));
    }

    /** $set of the given fields on the document with that _id. */
    public void set(String collection, DBObject fields, ObjectId id) {
        update(collection, id, new BasicDBObject("$set", fields));
    }

    public void update(String collection, ObjectId id, DBObject update) {
        // Matches on _id without upsert, so an id with no document changes nothing.
        db.getCollection(collection).update(new BasicDBObject("_id", id), update);
    }

    public void insert(String collection, DBObject document) {
        db.getCollection(collection).insert(document);
    }
}
