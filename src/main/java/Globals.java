/**
 * The state holder under the name most of the shell reaches it by: every field is AppState's.
 */
public final class Globals extends AppState {
}
