package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public abstract class IterableUtils extends IterableUtilsBase {
	/**
	 * A Collection is added with one addAll call, any other iterable element by element. A null
	 * iterable throws NullPointerException.
	 */
	public static void addAllTo(Iterable iterable, AbstractCollection c) {
		iterable.getClass();
		if (iterable instanceof Collection) {
			c.addAll((Collection) iterable);
		} else {
			Iterator iterator = iterable.iterator();
			while (iterator.hasNext()) {
				Object value = iterator.next();
				c.add(value);
			}
		}
	}
}
