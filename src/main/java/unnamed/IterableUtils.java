package unnamed;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class IterableUtils {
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

	/** The size of a Collection, else 10: a capacity for a list built from the iterable. */
	public static int sizeOrDefault(Iterable iterable) {
		return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
	}

	public static <T> List<T> toList(Iterable<T> iterable) {
		ArrayList<T> list = new ArrayList<>();
		addAllTo(iterable, list);
		return list;
	}

	public static Set toSet(Iterable iterable) {
		LinkedHashSet set = new LinkedHashSet();
		addAllTo(iterable, set);
		return set;
	}

	/** The elements in their first order, each once. */
	public static List distinct(Iterable iterable) {
		return new ArrayList(toSet(iterable));
	}

	public static ArrayList sorted(Iterable iterable) {
		ArrayList list = new ArrayList(toList(iterable));
		java.util.Collections.sort(list);
		return list;
	}

	public static ArrayList plus(Collection collection, Iterable elements) {
		ArrayList list = new ArrayList(collection);
		addAllTo(elements, list);
		return list;
	}

	public static ArrayList plusElement(Collection collection, Object element) {
		ArrayList list = new ArrayList(collection.size() + 1);
		list.addAll(collection);
		list.add(element);
		return list;
	}

	/** All but the first n elements. */
	public static ArrayList drop(List list, int n) {
		if (n < 0) {
			throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
		}
		return new ArrayList(list.subList(Math.min(n, list.size()), list.size()));
	}

	public static Object getOrNull(List list, int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public static Object first(List list) {
		if (list.isEmpty()) {
			throw new java.util.NoSuchElementException("List is empty.");
		}
		return list.get(0);
	}

	public static Object last(List list) {
		if (list.isEmpty()) {
			throw new java.util.NoSuchElementException("List is empty.");
		}
		return list.get(list.size() - 1);
	}

	public static Object firstOrNull(List list) {
		return list.isEmpty() ? null : list.get(0);
	}

	public static Object lastOrNull(List list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/**
	 * The elements' texts between separators, after prefix. A null transform appends a
	 * CharSequence or Character as it is and anything else as String.valueOf; mask is the caller's
	 * default-argument mask, and a null prefix or transform already stands for the default.
	 */
	public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix, Transformer transform, int mask) {
		StringBuilder sb = new StringBuilder();
		if (prefix != null) {
			sb.append(prefix);
		}
		int count = 0;
		for (Object element : iterable) {
			if (count++ > 0) {
				sb.append(separator);
			}
			if (transform != null) {
				sb.append((CharSequence) transform.transform(element));
			} else if (element instanceof CharSequence) {
				sb.append((CharSequence) element);
			} else if (element instanceof Character) {
				sb.append(((Character) element).charValue());
			} else {
				sb.append(String.valueOf(element));
			}
		}
		return sb.toString();
	}
}
