package infoworks.tools.filecrawler.generic.typedetection;

import infoworks.tools.dao.Column;

import java.util.List;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/**
 * Stand-in for the platform library (not served by any registry): the record type of a table,
 * its columns in order, with the Hive type and inspector made from them.
 */
public class StructDatatype {

    private final List<Column> columns;
    private TypeInfo info;
    private ObjectInspector oip;

    public StructDatatype(List<Column> columns) {
        this.columns = columns;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setInfo(TypeInfo info) {
        this.info = info;
    }

    public ObjectInspector getOip() {
        return oip;
    }

    public void setOip(ObjectInspector oip) {
        this.oip = oip;
    }
}
