package infoworks.tools.filecrawler.generic.typedetection;

import java.io.Serializable;

/**
 * Stand-in for the platform library (not served by any registry): one step of a record path,
 * the name of a field to descend into.
 */
public class PathElement implements Serializable {

    private final String name;

    public PathElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
