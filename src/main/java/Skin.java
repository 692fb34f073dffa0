/**
 * The skin holder under the name the canvas and its menus reach it by: every field is Resources'.
 */
public final class Skin extends Resources {
}
