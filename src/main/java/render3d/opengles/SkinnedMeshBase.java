package render3d.opengles;

import scene.SceneNode;

/**
 * Skinned-mesh state
 */
public abstract class SkinnedMeshBase extends RenderNode
{
  /**
   * Binds the bones to the matching nodes of the supplied scene-node
   *
   * @param scene The scene-node used to look up the bones by name
   */
  public abstract void bindMaterials(SceneNode scene);

  /**
   * Nothing is held at this level, so there is nothing to release.
   */
  @Override
  public void dispose()
  {
  }
}
