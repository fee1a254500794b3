package unnamed;

import java.util.ArrayList;

/** Transfer state.*/
public final class TransferState {
    //region Fields
    public String message;
    /**
     * All fields start null or false until a caller sets them.
     */
    public String label;
    public ArrayList<String> items;
    public boolean flagOne;
    public boolean flagTwo;
    //endregion

    //region Initialization
    public TransferState() {}
    //endregion
}
