package app.table;

/**
 * Shared default helper of all tables; every table takes the one process-wide instance.
 */
public final class DefaultVTable {
	/**
	 * Created when the class loads. The private constructor keeps it the only instance.
	 */
	private static final DefaultVTable INSTANCE = new DefaultVTable();

	private DefaultVTable() {
	}

	public static DefaultVTable getInstance() {
		return INSTANCE;
	}
}
