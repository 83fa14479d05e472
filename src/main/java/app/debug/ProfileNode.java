package app.debug;

/**
 * Named node of the debug profiler.
 */
public class ProfileNode {
    /**
     * The label given at construction; the profiler root uses "[total]".
     */
    String name;
    
    ProfileNode(String name) {
        this.name = name;
    }
}
