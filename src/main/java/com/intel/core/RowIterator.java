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
}
