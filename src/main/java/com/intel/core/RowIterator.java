package com.intel.core;

import com.intel.exception.InvalidRangeParameter;

/**
 * Cursor over rows addressed by a zero-based index; every move fails with InvalidRangeParameter
 * when it leaves the valid range.
 */
public interface RowIterator {
	/**
	 * Move to the next row
	 * @throws InvalidRangeParameter if the current row is the last
	 */
	public void next() throws InvalidRangeParameter;
	
	/**
	 * Move to the previous row
	 * @throws InvalidRangeParameter if the current row is the first
	 */
	public void previous() throws InvalidRangeParameter;
	
	/**
	 * Move to the desire row position
	 * @param index of the row. The first row starts with 0 (zero)
	 * @throws InvalidRangeParameter The index does not exists.
	 */
	public void position(int index) throws InvalidRangeParameter;
	
	/**
	 * Checks whether there is a row after the current one
	 * @return true if next() can move
	 */
	public boolean hasNext();
	
	/**
	 * Checks whether there is a row before the current one
	 * @return true if previous() can move
	 */
	public boolean hasPrevious();
	
	/**
	 * Checks whether the given row position exists
	 * @param index of the row
	 * @return true if position(index) can move there
	 */
	public boolean hasPage(int index);
}
