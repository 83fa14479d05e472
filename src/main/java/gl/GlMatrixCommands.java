package gl;

/**
 * Marker grouping part of the commands GlWrapper implements.
 */
public interface GlMatrixCommands {
}
