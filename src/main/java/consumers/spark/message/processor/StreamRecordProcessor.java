package consumers.spark.message.processor;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.mrcommons.IWRecordProcessor;

import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableTimestampObjectInspector;
import org.apache.hadoop.io.Text;

public class StreamRecordProcessor extends IWRecordProcessor<Object, SettableStructObjectInspector> {

  /**
   * Fallback instant for the source start date, used only by the null branches in
   * setSourceTSFields.
   */
  Timestamp epoch = new Timestamp(-62135751600000l);
  private SettableStructObjectInspector recordOip;

  private StructField sourceStartTSField;
  private StructField sourceStartDateField;
  private StructField targetStartTSField;
  private StructField targetStartDateField;
  private StructField sourceEndTSField;
  private StructField sourceEndDateField;
  private StructField targetEndTSField;
  private StructField targetEndDateField;
  private StructField statusFlagField;
  private StructField isActiveField;
  private StructField isDeletedField;
  private StructField ingestTimeStampField;
  private StructField updateTimeStampField;

  /**
   * Set in initialize when the date columns use a timestamp inspector. When set, the date columns
   * receive TimestampWritable instead of DateWritable.
   */
  private boolean impalaSupport = false;
  /**
   * Re-read from the Configuration on every processRecord call, so the last call's setting governs
   * the writers.
   */
  private boolean hdp3Support = false;
  private Logger logger = Logger.getLogger(this.getClass().getName());

  @Override
  protected void initialize(SettableStructObjectInspector recordOip) {

    this.recordOip = recordOip;

    // Each column name is lowercased before lookup. The returned StructField is the handle used
    // for every later read and write on that column.
    sourceStartTSField =
        recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
    sourceStartDateField =
        recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase());

    targetStartTSField =
        recordOip.getStructFieldRef("ZIW_TARGET_START_TIMESTAMP".toLowerCase());
    targetStartDateField =
        recordOip.getStructFieldRef("ZIW_TARGET_START_DATE".toLowerCase());

    sourceEndTSField =
        recordOip.getStructFieldRef("ZIW_SOURCE_END_TIMESTAMP".toLowerCase());
    sourceEndDateField =
        recordOip.getStructFieldRef("ZIW_SOURCE_END_DATE".toLowerCase());

    targetEndTSField =
        recordOip.getStructFieldRef("ZIW_TARGET_START_TIMESTAMP".toLowerCase());
    targetEndDateField =
        recordOip.getStructFieldRef("ZIW_TARGET_START_DATE".toLowerCase());

    statusFlagField =
        recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase());

    isActiveField =
        recordOip.getStructFieldRef("ZIW_ACTIVE".toLowerCase());

    isDeletedField =
        recordOip.getStructFieldRef("ZIW_IS_DELETED".toLowerCase());

    // A missing configured column leaves the field reference null and is only logged here.
    if (updateTimestampColSpecified) {
      updateTimeStampField = recordOip.getStructFieldRef(updateTimestamp.toLowerCase());
      if (updateTimeStampField == null) {
        logger.info("updateTimeStampField is null ");
      }
    }

    if (ingestTimestampColSpecified) {
      ingestTimeStampField = recordOip.getStructFieldRef(ingestTimestamp.toLowerCase());
      if (ingestTimeStampField == null) {
        logger.info("ingestTimeStampField is null ");
      }
    }

    // Requires the ZIW_SOURCE_END_DATE column to exist, because its inspector is dereferenced here
    // to decide how date columns are typed.
    if (sourceEndDateField.getFieldObjectInspector() instanceof WritableTimestampObjectInspector) {
      impalaSupport = true;
    }

    logger.info("File based cdc record processor details " + this.toString());

  }

  @Override
  public Object processRecord(Object row, Configuration conf) {
    try {
      // Read per record rather than in initialize, because only processRecord receives the
      // Configuration.
      hdp3Support = conf.getBoolean("hdp3.support", false);
      logger.info("hdp3 support enabled: "+hdp3Support);
      // Default event time. It is kept when timestamp CDC is off, or when the chosen timestamp
      // columns are empty for this row.
      long timestamp = System.currentTimeMillis();

      if (isTimeStampCDC) {
        if (bothTimeStampColsSpecified) {

          // Both columns are read as text through toString and parsed by getTimestampValue. A null
          // column value throws here and is wrapped in IWException below.
          String strTime = recordOip.getStructFieldData(row, ingestTimeStampField).toString();
          String updTime = recordOip.getStructFieldData(row, updateTimeStampField).toString();

          if (!StringUtils.isEmpty(strTime) && !StringUtils.isEmpty(updTime)) {

            Timestamp recStartTime = getTimestampValue(strTime, ingestTimestamp);
            Timestamp recUpdTime = getTimestampValue(updTime, updateTimestamp);

            if (recStartTime.before(recUpdTime)) {
              recordOip.setStructFieldData(row, statusFlagField, new Text("U"));

              timestamp = recUpdTime.getTime();

            } else {
              recordOip.setStructFieldData(row, statusFlagField, new Text("I"));

              timestamp = recStartTime.getTime();
            }

          } else if (StringUtils.isNotEmpty(strTime) && StringUtils.isEmpty(updTime)) {

            Timestamp recStartTime = getTimestampValue(strTime, ingestTimestamp);
            timestamp = recStartTime.getTime();
            recordOip.setStructFieldData(row, statusFlagField, new Text("I"));
          } else if (StringUtils.isEmpty(strTime) && StringUtils.isNotEmpty(updTime)) {

            Timestamp recUpdTime = getTimestampValue(updTime, updateTimestamp);

            timestamp = recUpdTime.getTime();
            recordOip.setStructFieldData(row, statusFlagField, new Text("U"));
          }

        } else if (ingestTimestampColSpecified) {
          String strTime = recordOip.getStructFieldData(row, ingestTimeStampField).toString();
          if (StringUtils.isNotEmpty(strTime)) {
            Timestamp recStartTime = getTimestampValue(strTime, ingestTimestamp);
            timestamp = recStartTime.getTime();
            recordOip.setStructFieldData(row, statusFlagField, new Text("I"));
          }
        } else if (updateTimestampColSpecified) {
          String updTime = recordOip.getStructFieldData(row, updateTimeStampField).toString();
          if (StringUtils.isNotEmpty(updTime)) {
            Timestamp recUpdTime = getTimestampValue(updTime, updateTimestamp);
            timestamp = recUpdTime.getTime();
            recordOip.setStructFieldData(row, statusFlagField, new Text("U"));
          }
        }
      }

      // Source columns are always rewritten. Target columns are rewritten only when modifyTargetTs
      // is set, inside setTargetTSFields.
      setSourceTSFields(row, timestamp);
      setTargetTSFields(row, timestamp);

      return row;
    } catch (Exception e) {
      // Any failure, including timestamp parse errors and reflection errors, leaves this method as
      // an IWException.
      throw new IWException(e);
    }
  }



  /**
   * Target columns are written only when modifyTargetTs is set. On the hdp3 path the writable
   * comes from WritableV2's static getTWV2 / getDWV2, loaded by reflection. Reflection failures
   * are thrown as IWException.
   */
  private void setTargetTSFields(Object row, long timestamp) {
    if (modifyTargetTs) {
      if(hdp3Support) {
        try {
          Class<?> clazz = Class.forName("infoworks.tools.format.parquet.hdp3.WritableV2");
          recordOip.setStructFieldData(row, targetStartTSField, clazz.getDeclaredMethod("getTWV2", long.class).invoke(null, timestamp));
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
            | InvocationTargetException | NoSuchMethodException | SecurityException e) {
          throw new IWException(e);
        }
      }else {
        recordOip.setStructFieldData(row, targetStartTSField,
            new TimestampWritable(new Timestamp(timestamp)));
      }

      // The date column follows the same order of checks as setSourceTSFields. A timestamp-typed
      // column wins over hdp3, then hdp3 uses getDWV2, and otherwise a DateWritable is used.
      if (impalaSupport) {

        recordOip.setStructFieldData(row, targetStartDateField,
            new TimestampWritable(new Timestamp((timestamp))));

      } else if(hdp3Support) {
        try {
          Class<?> clazz = Class.forName("infoworks.tools.format.parquet.hdp3.WritableV2");
          recordOip.setStructFieldData(row, targetStartDateField, clazz.getDeclaredMethod("getDWV2", long.class).invoke(null, timestamp));
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
            | InvocationTargetException | NoSuchMethodException | SecurityException e) {
          throw new IWException(e);
        }
      } else {
        recordOip.setStructFieldData(row, targetStartDateField,
            new DateWritable((new Date(timestamp))));

      }

    }
  }

  /**
   * Writes the source start timestamp and source start date from the same millisecond value that
   * setTargetTSFields receives.
   */
  private void setSourceTSFields(Object row, long timestamp) {
    // Built up front, so the non-hdp3 timestamp branch and both date branches share one Timestamp.
    TimestampWritable recStartTime = new TimestampWritable(new Timestamp(timestamp));

    // On hdp3, the timestamp writable comes from the static getTWV2(long) of a class loaded by
    // name. Missing classes or methods are rethrown as IWException.
    if (hdp3Support) {
      try {
        Class<?> clazz = Class.forName("infoworks.tools.format.parquet.hdp3.WritableV2");
        recordOip.setStructFieldData(row, sourceStartTSField, clazz.getDeclaredMethod("getTWV2", long.class).invoke(null, timestamp));

      } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
          | InvocationTargetException | NoSuchMethodException | SecurityException e) {
        throw new IWException(e);
      }
    } else {
      recordOip.setStructFieldData(row, sourceStartTSField, recStartTime);
    }


    // A timestamp-typed date column receives the full timestamp, time of day included, rather than
    // a truncated date.
    if (impalaSupport) {

      recordOip.setStructFieldData(row, sourceStartDateField,
          new TimestampWritable(
              (recStartTime == null) ? new Timestamp(epoch.getTime()) : recStartTime.getTimestamp()));

    } else {
      if (hdp3Support) {
        try {
          Class<?> clazz = Class.forName("infoworks.tools.format.parquet.hdp3.WritableV2");
          recordOip.setStructFieldData(row, sourceStartDateField, clazz.getDeclaredMethod("getDWV2", long.class).invoke(null, timestamp));

        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
            | InvocationTargetException | NoSuchMethodException | SecurityException e) {
          throw new IWException(e);
        }
      }
      recordOip.setStructFieldData(row, sourceStartDateField,
          new DateWritable((recStartTime == null) ? new Date(epoch.getTime())
              : new Date(recStartTime.getTimestamp().getTime())));

    }
  }

  /**
   * Parses text with Timestamp.valueOf, which needs the yyyy-[m]m-[d]d hh:mm:ss[.f...] form. Text
   * without a colon is taken as a bare date and padded, so "yyyy-mm-dd" becomes "yyyy-mm-dd
   * 00:00:00". Empty or null text returns null. Any parse error becomes an IWException with no
   * cause attached.
   */
  private Timestamp getTimestampValue(String str, String timestampCol) {
    Timestamp timeStampValue = null;
    try {
      if (!StringUtils.isEmpty(str)) {
        if (!str.contains(":")) {
          str = str + " 00:00:00";
          timeStampValue = Timestamp.valueOf(str);
        } else {
          timeStampValue = Timestamp.valueOf(str);
        }
      }
    } catch (Exception ex) {
      throw new IWException();
    }
    return timeStampValue;
  }
}
