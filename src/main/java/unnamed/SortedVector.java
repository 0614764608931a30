package unnamed;

import java.util.Vector;

/**
 * Simple implementation of a sorted vector:
 * addElement() inserts elements sorted case-insensitively by their toString().
 */
public final class SortedVector extends Vector
{
	/**
	 * Function adds the element in a sorted manner
	 * 
	 * @param obj is the object we add
	 */
	public final void addElement(Object obj)
	{
		// Only addElement keeps the order; insertElementAt and the other inherited methods place
		// elements as given. Equal keys go after the existing equal ones.
		insertSorted(obj, 0, size());
	}
	
	/**
	 * Function adds the element in a sorted manner
	 * 
	 * @param obj is the object we add
	 * @param start is the start index
	 * @param end is the end index
	 */
	private void insertSorted(Object obj, int start, int end)
	{
		// obj is never smaller than the element just before start. Each step either inserts or
		// halves the range from start to end.
		while(true){
		// check of we have traveled the entire Vector
		if (start == end)
		{
			// add the element (we already know it's size compared to it's predecessor)
			insertElementAt(obj, start);
			return;			
		}
		
		// check if the new element is smaller than the element at the start index	
		if(compareIgnoreCase(obj, elementAt(start)) < 0)
		{
			insertElementAt (obj, start);
			return;
		}
		else if (start + 1 == end) // check if we have reached the end of the vector
		{
			// we have reached the end of the vector and the new element is bigger
			insertElementAt (obj, end);
			return;
		}
		
		// if the element is bigger then wind in
		
		// calculate the new index middle element relative to the start and end index
		int newindex = (start+end)/2;
		// search in the right section of the Vector
		if(compareIgnoreCase(obj, elementAt(newindex)) < 0)
		{
			insertSorted(obj, start + 1, newindex);
			return;
		}
		else // if not smaller, then the element must be at least equal or bigger than newindex
		{
			start = newindex;
		}
		}
	}
	
	/**
	 * Compares the toString() values of both objects, ignoring case
	 */
        private static int compareIgnoreCase(Object one, Object two) {

        // toLowerCase uses the default locale. A null element, or a null toString() result, throws
        // here.
        return one.toString().toLowerCase().compareTo(two.toString().toLowerCase());

         }
}
