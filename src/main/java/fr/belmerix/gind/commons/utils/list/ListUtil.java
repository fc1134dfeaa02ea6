package fr.belmerix.gind.commons.utils.list;

import java.util.LinkedHashSet;
import java.util.List;

public class ListUtil {

	/**
	 * Removes the duplicates of the list in place, keeping the first occurrence of each.
	 */
	public static <T> void deleteDuplicate(List<T> list) {
		LinkedHashSet<T> distinct = new LinkedHashSet<T>(list);
		list.clear();
		list.addAll(distinct);
	}
}
