/*
 * Splits parsed CSV rows into a list of CSVDataSet blocks: one block for ungrouped data, or one
 * block per group label in the first column. Text input is tokenized by
 * CSVUtils.readCSVDataAs2DList with empty rows dropped. loadDataSets then walks the rows, starting
 * a new block at the first row and, for grouped data, at each uncommented row whose first cell is
 * non-blank. filterEmptyHeaders can then drop columns whose header cell is empty. The query
 * methods and toCSV all read the same block list, and toCSV writes each block followed by an empty
 * row.
 */
package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CSVDataSets {

	/**
	 * Each load call appends blocks here and nothing clears the list, so loading twice keeps the
	 * earlier blocks.
	 */
	private List<CSVDataSet> dataSets = new ArrayList<CSVDataSet>();
	
	public CSVDataSets() {
		super();
	}

	public void load(String csvContents) {
		load(csvContents, false);
	}
	
	public void load(String csvContents, boolean isGroupedCSVData) {
		List<List<String>> csvData = CSVUtils.readCSVDataAs2DList(csvContents, true);
		
		loadDataSets(csvData, isGroupedCSVData);
	}

	public void load(String csvContents, boolean isGroupedCSVData, boolean filterEmpty) {
		List<List<String>> csvData = CSVUtils.readCSVDataAs2DList(csvContents, true);
		
		loadDataSets(csvData, isGroupedCSVData, filterEmpty);
	}

	public void load(List<List<String>> csvData, boolean isGroupedCSVData) {
		loadDataSets(csvData, isGroupedCSVData);
	}

	public void load(List<List<String>> csvData, boolean isGroupedCSVData, boolean filterEmpty) {
		loadDataSets(csvData, isGroupedCSVData, filterEmpty);
	}

	public void loadDataSets(List<List<String>> csvData, boolean isGroupedCSVData) {
		loadDataSets(csvData, isGroupedCSVData, false);
	}
	
	/**
	 * In grouped mode the first cell of each row is the group label and only the remaining cells
	 * are stored. Example: rows [G1,a,b], [,1,2], [G2,c] give block G1 with rows [a,b] and [1,2],
	 * then block G2 with row [c].
	 */
	public void loadDataSets(List<List<String>> csvData, boolean isGroupedCSVData, boolean filterEmpty) {
		int size = csvData.size();
		CSVDataSet dataSet = null;
		boolean firstRow = true;
		for (int i = 0 ; i < size ; i++) {
			List<String> row = csvData.get(i);
			// An empty row yields null here, so the blank check below treats it as having no
			// label.
			String firstCellOfRow = row.size() > 0 ? row.get(0) : null;
			if (firstCellOfRow != null)
				firstCellOfRow = firstCellOfRow.trim();
			String groupName = "";
			boolean isCommentedRow = CSVDataSet.isCommentedRow(row);
			// In ungrouped mode only the first non-empty row opens a block, so every row lands in
			// a single block.
			if (row.size() > 0 && (firstRow || 
					(isGroupedCSVData && !Utils.isBlankOrNull(firstCellOfRow) && !isCommentedRow))) {
				// firstRow is cleared before the commented-row continue below. A commented leading
				// row in grouped mode is therefore skipped, and unlabeled rows are dropped until a
				// labeled row opens a block.
				firstRow = false;
				
				//setGroupName
				if (isGroupedCSVData) {
					if (!isCommentedRow) {
						if (!Utils.isBlankOrNull(firstCellOfRow)) {
							// The first row can open a block with a blank first cell, in which
							// case the group name stays "".
							groupName = firstCellOfRow;
						}
						dataSet = new CSVDataSet(groupName);
					} else
						continue;
				} else {
					dataSet = new CSVDataSet();
				}
				dataSets.add(dataSet);
			}
			if (dataSet != null) {
				if (isGroupedCSVData) {
					if (row.size() > 0) {
						// subList is a view backed by the row, so the set below writes through to
						// the caller's row list.
						List<String> rowData = row.subList(1, row.size());
						// A commented row keeps its comment marking once its first column is cut
						// off: the first remaining cell gets a // prefix unless it already starts
						// with one.
						if (rowData.size() > 0 && isCommentedRow) {
							String firstCellRowData = rowData.get(0);
							if (firstCellRowData != null && 
									!firstCellRowData.trim().startsWith("//")){
								rowData.set(0, "//" + firstCellRowData);
							}
						}
						dataSet.addRawCSVRow(rowData);
					} else {
						dataSet.addRawCSVRow(row);
					}
				} else {
					dataSet.addRawCSVRow(row);
				}
			}
		}
		
		// Filtering runs after all rows are placed and covers every block in the list, including
		// blocks from earlier load calls.
		if (filterEmpty) {
			filterEmptyHeaders();
		}
	}
	
	private static boolean isEmptyOrCommentedRow(List<String> row) {
		return 	CSVDataSet.isEmptyRow(row) ||
				CSVDataSet.isCommentedRow(row);
	}
	
	/**
	 * For grouped data, returns the index of the last non-empty, uncommented row with a non-blank
	 * first cell, at or before currentRow; otherwise returns 0. Example: labeled rows at 0 and 3
	 * with currentRow 5 give 3.
	 */
	public static int getRowIxToAddColumns(List<List<String>> csvData, int currentRow) {
		boolean isGroupedData = isCSVDataGrouped(csvData);
		
		int rowIx = 0;
		
		if (isGroupedData) {
			//skip header and find a row to add columns to
			int size = csvData.size();
			for (int i = 0 ; i < size ; i++) {
				List<String> row = csvData.get(i);
				String firstCellOfRow = row.size() > 0 ? row.get(0) : null;
				if (firstCellOfRow != null)
					firstCellOfRow = firstCellOfRow.trim();
				if (!isEmptyOrCommentedRow(row) && !Utils.isBlankOrNull(firstCellOfRow)) {
						rowIx = i;
				}
				if (i >= currentRow) {
					break;
				}
			}
		} 
		
		return rowIx;
	}

	public List<String> getGroupNames() {
		List<String> columns = new ArrayList<String>();
		
		for (CSVDataSet dataSet : dataSets) {
			String groupName = dataSet.getGroupName();
			columns.add(groupName);
		}
		
		return columns;
	}

	//assume row 0 is the header row, but it is not being checked and is assumed
	public static boolean isCSVDataGrouped(List<List<String>> csvData) {
		boolean isGroupLabelFound = false;
		int size = csvData.size();
		for (int i = 0 ; i < size ; i++) {
			List<String> row = csvData.get(i);
			if (isEmptyOrCommentedRow(row))
				continue;
			String firstCellOfRow = row.get(0).trim();
			
			if (row.size() > 0 && !Utils.isBlankOrNull(firstCellOfRow)) {
				if (!isGroupLabelFound) {
					isGroupLabelFound = true;
				}
			} else if (row.size() > 0 && Utils.isBlankOrNull(firstCellOfRow) && isGroupLabelFound) {
					return true;
			}
		}	
		
		return false;
	}
	
	/**
	 * Removes each column whose first-row cell is null or empty, rebuilds the block and puts it
	 * back at the same index. Example: header [a,,c] with row [1,2,3] becomes [a,c] with [1,3].
	 */
	public void filterEmptyHeaders() {
		for (int idx = 0; idx < dataSets.size(); idx++) {
			CSVDataSet dataSet = dataSets.get(idx);
			List<List<String>> rows = dataSet.getData();
			List<String> firstRow = rows.get(0);
			List<List<String>> dataRows = rows.subList(1, rows.size());

			List<Integer> skippedHeaders = new ArrayList<Integer>();
			int i = 0;
			for (String cell : firstRow) {
				if (cell == null || cell.isEmpty()) {
					skippedHeaders.add(i);
				}
				i++;
			}
			
			if (!skippedHeaders.isEmpty()) {
				CSVDataSet updatedDataset;
				if (Utils.isBlankOrNull(dataSet.getGroupName())) {
					updatedDataset = new CSVDataSet();
				} else {
					updatedDataset = new CSVDataSet(dataSet.getGroupName());
				}

				updatedDataset.addRawCSVRow(firstRow.stream()
						.filter(s -> !Utils.isBlankOrNull(s))
						.collect(Collectors.toList()));

				for (List<String> dataRow : dataRows) {
					List<String> updatedRow = new ArrayList<String>();
					for (int cell = 0; cell < dataRow.size(); cell++) {
						if (!skippedHeaders.contains(cell)) {
							updatedRow.add(dataRow.get(cell));
						}
					}

					updatedDataset.addRawCSVRow(updatedRow);
				}

				dataSets.set(idx, updatedDataset);
			}
		}
	}
	
	public List<CSVDataSet> getDataSets() {
		return dataSets;
	}
	
	/**
	 * Asking for "default" also matches any block whose CSV is not grouped, and renames that block
	 * to "default" as a side effect.
	 */
	public List<CSVDataSet> getDataSets(String groupName) {
		List<CSVDataSet> matched = new ArrayList<CSVDataSet>();
		
		for (CSVDataSet dataSet : dataSets) {
			if (!isCSVDataGrouped(dataSet.toCSV()) && groupName.equals("default")) {
				dataSet.setGroupName("default");
				matched.add(dataSet);
				continue;
			}
			if (groupName.equals(dataSet.getGroupName()))
				matched.add(dataSet);
		}
		
		return matched;
	}
	
	/**
	 * Each block becomes its own single-entry map. Blocks named "default" are inserted at the
	 * front, so with several of them the last one ends up first.
	 */
	public List<Map<String, List<List<String>>>> getGroupedDataSets() {
		List<Map<String, List<List<String>>>> data = new ArrayList<Map<String, List<List<String>>>>();
		
		for (CSVDataSet dataSet : dataSets) {
			Map<String, List<List<String>>> dataSetGroupedMap = new HashMap<String, List<List<String>>>();
			
			String groupName = dataSet.getGroupName();
			if(!dataSetGroupedMap.containsKey(groupName)) {
				dataSetGroupedMap.put(groupName, dataSet.getData());
			}
			
			if (groupName.equals("default")){
				data.add(0, dataSetGroupedMap);
			}else {
				data.add(dataSetGroupedMap);
			}
		}
		
		return data;
	}
	
	public List<List<String>> toCSV() {
		List<List<String>> csv = new ArrayList<List<String>>(); 
		for (CSVDataSet dataSet : dataSets) {
			csv.addAll(dataSet.toCSV());
			// The empty row separates consecutive blocks in the output.
			csv.add(new ArrayList<String>());
		}
		
		return csv;
	}
	
	@Override
	public String toString() {
		return CSVUtils.toString(toCSV());
	}
}
