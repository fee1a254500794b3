package unnamed;

/** The factory through which references are resolved; without reflection it holds nothing. */
public final class Logger {
    public static final Logger INSTANCE = new Logger();

    private Logger() {
    }
}
