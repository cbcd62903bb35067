/*
 * Negates natural ordering, so later HH:mm:ss-prefixed keys sort first.
 */
import java.util.Comparator;

class TempoComparator implements Comparator {
	public int compare(Object o1, Object o2){
		return - ((Comparable) o1).compareTo(o2);
	}
}
