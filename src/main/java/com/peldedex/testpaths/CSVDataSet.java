/*
 * Collects CSV rows and, for a grouped set, puts the group name in front of them as a leading
 * column. Static helpers strip commented and blank rows from any row list in place.
 */
package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.List;

public class CSVDataSet {
	private List<List<String>> data = new ArrayList<List<String>>();
	private String groupName = "";
	private boolean isGroupedDataSet;
	
	public CSVDataSet() {

	}

	/**
	 * This constructor alone marks the set as grouped, and the no-arg form leaves the group name
	 * empty.
	 */
	public CSVDataSet(String groupName ) {
		this.setGroupName(groupName);
		this.isGroupedDataSet = true;		
	}

	public void addRawCSVRow(List<String> row) {
		this.data.add(row);
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<List<String>> getData() {
		return data;
	}
	
 
	
	/**
	 * Returns new outer and row lists. The stored rows are not altered.
	 */
	public List<List<String>> toCSV() {
		List<List<String>> list2D = new ArrayList<List<String>>();
		
		list2D.addAll(this.makeDataRows());

		return list2D;
	}

	/**
	 * For a grouped set named "G" with rows [a,b] and [c,d], the result is [G,a,b] and [,c,d]:
	 * only the first row carries the name. Ungrouped rows are copied unchanged.
	 */
	private List<List<String>> makeDataRows() {
		List<List<String>> newDataRows = new ArrayList<List<String>>();
		for (int i = 0; i < this.data.size(); i++) {
			List<String> row = this.data.get(i);
			List<String> newRow = new ArrayList<String>();
			if (this.isGroupedDataSet && i == 0) {
				newRow.add(this.groupName);
			} else if (this.isGroupedDataSet) {
				newRow.add("");
			}
			newRow.addAll(row);

			newDataRows.add(newRow);
		}

		return newDataRows;
	}
	
	/**
	 * Modifies the given list in place and also returns it. A row counts as commented when its
	 * first cell starts with "//".
	 */
	public static List<List<String>> removeCommentedRows(List<List<String>> data) {
		data.removeIf(row -> isCommentedRow(row));
		
		return data;
	}

	public static boolean isCommentedRow(List<String> row) {
		return row.size() > 0 && row.get(0).startsWith("//");
	}
	
	public static List<List<String>> removeEmptyRows(List<List<String>> data) {
		data.removeIf(row -> isEmptyRow(row));
		
		return data;
	}

	/**
	 * A row with no cells, or whose cells are all blank or null, counts as empty.
	 */
	protected static boolean isEmptyRow(List<String> row) {
		boolean isEmptyRow = true;
		for (String cell : row) {
			if (!Utils.isBlankOrNull(cell, true)) {
				isEmptyRow = false;
				break;
			}
		}

		return isEmptyRow;
	}
}
