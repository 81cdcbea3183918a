/*
 * Checks the fixed-capacity stacks and growable vectors by filling them past capacity, inserting
 * and removing, and comparing the arrays they return.
 */
package sellefen.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class CollectionsTest {
	@Test
	public void stacksKeepTheNewestEntriesOldestFirst() {
		// Capacity 3 with four puts drops the oldest entry, 1, and getArray lists the rest oldest
		// first; pop takes from that oldest end, returning 2.
		StackOfObjects so = new StackOfObjects(3);
		StackOfIntegers si = new StackOfIntegers(3);
		for (int i = 1; i <= 4; i++) {
			so.put("o" + i);
			si.put(i);
		}
		assertArrayEquals(new Object[] {"o2", "o3", "o4"}, so.getArray());
		assertArrayEquals(new int[] {2, 3, 4}, si.getArray());
		assertEquals("o2", so.pop());
		assertEquals(2, si.pop());
		so.put("o5");
		si.put(5);
		assertEquals("o3", so.get(0));
		assertArrayEquals(new Object[] {"o3", "o4", "o5"}, so.getArray());
		assertArrayEquals(new int[] {3, 4, 5}, si.getArray());
		StackOfLongs sl = new StackOfLongs(3), slCopy = new StackOfLongs(5);
		StackOfFloats sf = new StackOfFloats(3), sfCopy = new StackOfFloats(5);
		for (int i = 1; i <= 4; i++) {
			sl.put(i);
			sf.put(i);
		}
		// Copying into a larger stack keeps 2, 3, 4; one more put gives four filled slots, 2 to 5.
		sl.copyInto(slCopy);
		sf.copyInto(sfCopy);
		slCopy.put(5);
		sfCopy.put(5);
		assertEquals(4, slCopy.getFilledSize());
		assertEquals(4, sfCopy.getFilledSize());
		for (int i = 0; i < 4; i++) {
			assertEquals(i + 2, slCopy.get(i));
			assertEquals(i + 2, sfCopy.get(i));
		}
	}

	@Test
	public void vectorsGrowInsertAndRemove() {
		VectorOfIntegers v = new VectorOfIntegers();
		v.add(new int[] {5, 7});
		// Trace: [5, 7], then [5, 6, 7], then [3, 4, 5, 6, 7]; remove(4) drops index 4, the 7.
		v.insert(6, 1);
		v.insert(new int[] {3, 4}, 0);
		v.remove(4);
		assertArrayEquals(new int[] {3, 4, 5, 6}, v.getArray());
		// Indices 1 and 2 only, so the end is exclusive.
		assertArrayEquals(new int[] {4, 5}, v.getArray(1, 3));
		assertEquals(2, v.indexOf(5));
		v.setSize(2);
		assertEquals(4, v.lastElement());
		VectorOfObjects vo = new VectorOfObjects();
		vo.addElements(new Object[] {"a", "c"});
		vo.insertElement("b", 1);
		assertArrayEquals(new Object[] {"a", "b", "c"}, vo.popArray());
		assertEquals(0, vo.size());
		VectorOfIntegers.FixedArrayOfIntegers f = new VectorOfIntegers.FixedArrayOfIntegers(2);
		f.add(1);
		f.add(2);
		// Writing into the returned array leaves the stored values unchanged.
		f.getArray()[0] = 9;
		assertArrayEquals(new int[] {1, 2}, f.getArray());
	}
}
