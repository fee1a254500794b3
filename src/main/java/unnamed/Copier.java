package unnamed;

/** FileCopyStep under the name the download uses. */
public interface Copier extends FileCopyStep {
}
