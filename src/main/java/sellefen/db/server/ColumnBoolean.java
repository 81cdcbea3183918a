/*
 * Holds one boolean field of every object, one array slot per position, and keeps
 * vecSortedPositions ordered with all false positions ahead of all true ones. Adds and updates
 * split the affected positions into a false group and a true group and splice them onto the front
 * or back of that vector. Searches can then find the boundary by binary search in getChangePos
 * rather than scanning. Values move between objects and the array by reflection on field.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.util.Compiler;
import sellefen.util.VectorOfIntegers;

public class ColumnBoolean extends ColumnSortable {
	static final long serialVersionUID = "sellefen.db.server.ColumnBoolean".length() + 52436912;

	/**
	 * Indexed by position; setArraySize must have made it long enough before a value is written at
	 * a position.
	 */
	private boolean[] array = new boolean[] {};

	@Override
	public Object readArrayFromObjects(Object[] objectArray) throws Exception {
		boolean[] array = new boolean[objectArray.length];
		for (int i = 0; i < array.length; i++) {
			array[i] = field.getBoolean(objectArray[i]);

		}
		return array;
	}

	public void addValuesFromArray(Object o, int[] positions) {
		super.addValuesFromArray(o, positions);
		boolean[] array = (boolean[]) o;
		VectorOfIntegers.FixedArrayOfIntegers vecTrue = new VectorOfIntegers.FixedArrayOfIntegers(positions.length);
		VectorOfIntegers.FixedArrayOfIntegers vecFalse = new VectorOfIntegers.FixedArrayOfIntegers(positions.length);

		for (int i = 0; i < positions.length; i++) {

			this.array[positions[i]] = array[i];
			if (array[i]) {
				vecTrue.add(positions[i]);
			} else {
				vecFalse.add(positions[i]);
			}
		}
		// Falses must stay ahead of trues. When the vector already ends in a true, new falses go
		// to the front; otherwise they can be appended, and new trues always go last. Example:
		// sorted [3(F),5(T)] plus 8(F) and 9(T) gives [8,3,5,9].
		if (vecSortedPositions.size() > 0 && this.array[vecSortedPositions.lastElement()]) {
			vecSortedPositions.insert(vecFalse, 0);
		} else {
			vecSortedPositions.add(vecFalse);
		}
		vecSortedPositions.add(vecTrue);

	}

	public void writeValuesToObjects(Object o, Object[] objects) throws Exception {
		boolean[] array = (boolean[]) o;
		for (int i = 0; i < objects.length; i++) {
			field.setBoolean(objects[i], array[array.length == 1 ? 0 : i]);
		}
	}

	/**
	 * False sorts before true, so only true against false is greater; compare in Column builds its
	 * -1/0/1 result on this pair of tests.
	 */
	public boolean isGreater(int i1, IColumn column2, int i2) {
		if (array[i1] && !((ColumnBoolean)column2).array[i2]) {
			return true;
		}

		return false;
	}

	public boolean isSmaller(int i1, IColumn column, int i2) {
		if (!array[i1] && ((ColumnBoolean)column).array[i2]) {
			return true;
		}

		return false;
	}

	@Override
	public void updateValues(Object o, int[] positions) {
		super.updateValues(o, positions);
		boolean[] array = (boolean[]) o;
		// The superclass delete runs before the positions are placed again in vecSortedPositions
		// under their new value.
		super.delete(positions);

		// A single value is given to all positions: trues join the end of the sorted vector and
		// falses its front, which keeps the false-then-true order.
		if (array.length == 1) {
			for (int i = 0; i < positions.length; i++) {
				this.array[positions[i]] = array[0];
			}
			if (array[0]) {
				 vecSortedPositions.add(positions);
				 
			} else {
				 vecSortedPositions.insert(positions, 0);
			}
 
		} else {
			VectorOfIntegers.FixedArrayOfIntegers vecTrue = new VectorOfIntegers.FixedArrayOfIntegers(positions.length);
			VectorOfIntegers.FixedArrayOfIntegers vecFalse = new VectorOfIntegers.FixedArrayOfIntegers(positions.length);

			for (int i = 0; i < positions.length; i++) {

				this.array[positions[i]] = array[i];
				if (array[i]) {
					vecTrue.add(positions[i]);
				} else {
					vecFalse.add(positions[i]);
				}
			}
			if (vecSortedPositions.size() > 0 && this.array[vecSortedPositions.lastElement()]) {
				vecSortedPositions.insert(vecFalse, 0);
			} else {
				vecSortedPositions.add(vecFalse);
			}
			vecSortedPositions.add(vecTrue);
 		}

	}

	/**
	 * False counts as the default, so the result is true where the input is false: {true,false}
	 * gives {false,true}.
	 */
	public boolean[] areDefaultValues(Object o) {
		boolean[] array = (boolean[]) o;
		boolean[] newArray = new boolean[array.length];
		for (int i = 0; i < newArray.length; i++) {
			newArray[i] = !array[i];
		}
		return newArray;
	}

	public int[] searchPositions(Object o, String operator, int[] positionsToSearchIn,
			VectorOfIntegers.FixedArrayOfIntegers vecToFill) throws Exception {
		boolean[] array = (boolean[]) o;
		boolean hasFalse = false;
		boolean hasTrue = false;
		if (array.length == 1) {
			// With one value only "=" is supported. pos is the index of the first true in the
			// sorted vector, so true takes the entries from pos to the end and false those before
			// pos. Example: sorted [4,7,2,9] holding F,F,T,T gives pos 2, so true returns [2,9].
			int pos = getChangePos(0, vecSortedPositions.size());
		 	if (operator.equals("=")) {
				return vecSortedPositions.getArray(array[0] ? pos : 0, array[0] ? vecSortedPositions.size() : pos);
			} else {
				throwUnsupportedException();
			}
		} else {
			for (int i = 0; i < array.length; i++) {
				if (array[i]) {
					hasTrue = true;
				} else {
					hasFalse = true;
				}
			}
			// A list with both values matches every position, and a list of one kind returns that
			// half. An empty list falls through to an empty result.
			if ((hasFalse && hasTrue)) {
				return vecSortedPositions.getArray();
			} else if (hasTrue || hasFalse) {
				int pos = getChangePos(0, vecSortedPositions.size());
				return vecSortedPositions.getArray(hasFalse ? 0 : pos, hasFalse ? pos : vecSortedPositions.size());
 			}
		}
		return new int[] {};

	}

	@Override
	public int getPositionFromString(String input) {

		// Returns a position holding the parsed value: the last sorted one for true, the first for
		// false, or 0 when no position holds it.
		if (vecSortedPositions.size() > 0) {
			if (getBooleanFromString(input)) {
				if (array[vecSortedPositions.lastElement()]) {
					return vecSortedPositions.lastElement();
				} else {
					return 0;
				}
			} else {
				return array[vecSortedPositions.elementAt(0)] ? 0 : vecSortedPositions.elementAt(0);
			}
		} else {
			return 0;
		}
	}

	public Object getArrayFromPositions(int[] positions, Object o) {
		boolean[] array = (boolean[]) o;
		boolean[] newArray = new boolean[positions.length];
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] > -1 && positions[i] < array.length) {
				newArray[i] = array[positions[i]];
			}
		}
		return newArray;

	}

	public String getStringFromPosition(int position, Object o) {
		return "" + ((boolean[]) o)[position];
	}

	public void setArraySize(int size) {
		// Copies the shared prefix, so growing adds false slots and shrinking drops the tail.
		if (size != array.length) {
			boolean[] newArray = new boolean[size];
			System.arraycopy(array, 0, newArray, 0, Math.min(size, array.length));
			array = newArray;
		}
	}

	/**
	 * Binary search over [start,end) of the sorted vector for the first index holding true,
	 * relying on the false-then-true order. It returns end when none is true, for example 2 for an
	 * all-false vector of size 2.
	 */
	private int getChangePos(int start, int end) {
		if (vecSortedPositions.size() == 0 || start == end) {
			return start;
		} else if (end - start == 1) {
			return array[vecSortedPositions.elementAt(start)] ? start : end;

		} else {
			int newPos = start + (end - start) / 2;
			if (array[vecSortedPositions.elementAt(newPos)]) {
				return getChangePos(start, newPos);
			} else {
				return getChangePos(newPos, end);
			}
		}
	}

	public void writeValuesFromString(Object object, String input) throws Exception {
		field.setBoolean(object, getBooleanFromString(input));
	}

	public byte compare(Object o, double value, boolean bGreater) {
 		return 0;
 	}

	public int[] getPositionsFromArray(Object o) {
		boolean[] array = (boolean[]) o;
		int[] newArray = new int[array.length];
		if (vecSortedPositions.size() > 0) {
			// Maps each value to a position holding it, as getPositionFromString does, with 0
			// where none exists.
			int truePosition = this.array[vecSortedPositions.lastElement()] ? vecSortedPositions.lastElement() : 0;
			int falsePosition = this.array[vecSortedPositions.elementAt(0)] ? 0 : vecSortedPositions.elementAt(0);
			for (int i = 0; i < newArray.length; i++) {
				newArray[i] = array[i] ? truePosition : falsePosition;
			}
 			return newArray;
		} else {
			return newArray;
		}

	}

	public Object getValuesFromString(String[] inputs) throws Exception {

		boolean[] array = new boolean[inputs.length];
		for (int i = 0; i < array.length; i++) {
			array[i] = getBooleanFromString(inputs[i]);
		}
		return array;
	}

	private boolean getBooleanFromString(String input) {
		boolean result = false;
		// Trimmed and case-insensitive: "true", "yes" and "oui" give true; any other text, or
		// input Compiler.isSet rejects, gives false.
		if (Compiler.isSet(input)) {
			input = input.toLowerCase().trim();
			result = Boolean.parseBoolean(input);
			if (!result) {
				if (input.equals("oui") || input.equals("yes")) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * gets the boolean value for position
	 * 
	 * @param position
	 *          position
	 * @return the value in the position
	 */

	public boolean getValue(int position) {
		return array[position];
	}

	/**
	 * Empties array of specific positions
	 * 
	 * @param positionsToEmpty
	 *          positions to empty
	 */
	public void emptyArray(int[] positionsToEmpty) {
		for (int i = 0; i < positionsToEmpty.length; i++) {
			// Sets each listed position above zero and within the array back to false.
			if (positionsToEmpty[i] > 0 && positionsToEmpty[i] < array.length) {
				array[positionsToEmpty[i]] = false;
			}
		}
	}

	protected Object getArray() {
		return array;
	}

}
