/*
 * Spark accumulator that gathers key-value pairs from tasks into one map, where a later write to a
 * key replaces the earlier value.
 */
package consumers.spark.job.accumulator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.util.AccumulatorV2;

public class OutPutAccumulator extends AccumulatorV2<Map<String,Object>,Map<String,Object>> implements Serializable{

    Map<String,Object> output = new HashMap<>();

    @Override
    public boolean isZero() {
        if(output.size()>0){
            return false;
        }
        return true;
    }

    @Override
    public AccumulatorV2<Map<String,Object>, Map<String,Object>> copy() {
        // The copy gets its own map holding the same entries, so later adds to either one leave
        // the other unchanged.
        OutPutAccumulator copy = new OutPutAccumulator();
        copy.output.putAll(output);
        return copy;
    }

    @Override
    public void reset() {
        output = new HashMap<>();
    }

    @Override
    public void add(Map<String,Object> v) {
        for (Map.Entry<String,Object> entry : v.entrySet()){
            output.put(entry.getKey(),entry.getValue());
        }
    }


    /**
     * Copies the other accumulator's entries over this one's, so on a duplicate key the merged-in
     * value wins and merge order decides what remains.
     */
    @Override
    public void merge(AccumulatorV2<Map<String,Object>, Map<String,Object>> other) {
        Map<String,Object> val = other.value();
        for (Map.Entry<String,Object> entry : val.entrySet()){
            output.put(entry.getKey(),entry.getValue());
        }
    }

    @Override
    public Map<String,Object> value() {
        return output;
    }
}
