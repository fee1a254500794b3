/*
 * A Task wrapper around FilesActivity.sortEntries that carries the list and both settings, so the
 * sort runs wherever the task is executed.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;

import java.util.List;

/**
 * Filters and sorts a listing off the main thread, as sortEntries does for a fresh one.
 */
public final class ListingSorter implements Task {
    public List entries;
    public boolean showHidden;
    public int sortOrder;

    @Override
    public final Object execute() {
        return FilesActivity.sortEntries(this.entries, this.showHidden, this.sortOrder);
    }
}
