package gl;

/**
 * Base of the GL command interfaces; makes each of them a GlApi.
 */
public interface VertexBuffers extends GlApi {
}
