package infoworks.tools.utils;

/** Stand-in for the platform library (not served by any registry). */
public class ShutdownHookHandler {

    public static void addHandler(Thread handler) {
        Runtime.getRuntime().addShutdownHook(handler);
    }
}
