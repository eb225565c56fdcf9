package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses and writes comma-separated text with double-quote quoting and doubled quotes as escapes.
 */
public class CSVUtils {
	private static Character separator = ','; 

	
		//parse comma delimited contents into rows of tokens
		public static List<List<String>> readCSVDataAs2DList(String contents, boolean ignoreEmptyRows) {
			// Newlines inside quotes stay part of one line.
			List<String> lines = getCSVLines(contents, '\"', '\n');
			List<List<String>> result = new ArrayList<List<String>>();
			for (int i = 0 ; i < lines.size() ; i++) {
				String line = lines.get(i);
				// A line made only of commas and spaces counts as empty, e.g. ", ,".
				if (ignoreEmptyRows && 
						line.replace(separator, ' ').trim().equals(""))
					continue;
				result.add(getDelimitedTokens(line, '\"', separator, '"'));
				
			}
			return result;
		}
		
		/**
		 * Splits on wordSeparator outside quotes and keeps the quotes in each piece. Here escaped
		 * never becomes true, so every quote char toggles the in-quote state. Pieces are trimmed,
		 * and a trailing separator adds a final "".
		 */
		private static List<String> getCSVLines(String line, char quoteChar, char wordSeparator) {
			line = line.trim();
			
			final char NONE = 'x';
			
			ArrayList<String> tokens=new ArrayList<String>();
			
			int length=line.length();
			int startIx=0,endIx=length;
			
			char startQuote=NONE;
			boolean quoteEnded=false, escaped=false;
			
			String token;
			for (int i=0 ; i<length ; i++){
				char c=line.charAt(i);
				if (c==wordSeparator && startQuote==NONE){
					endIx=i;
					if (quoteEnded)
						quoteEnded=false;
					token = line.substring(startIx,endIx).trim();
					tokens.add(token);
					startQuote=NONE;
					startIx=i+1;
				}
				if (c==quoteChar){
					
					if ((!escaped) && (startQuote==NONE)){
						startQuote=c;
						//leave this quote char to be part of the token purposefully, since no way of telling if end quote or beginning quote
					} else {
						startQuote=NONE;
						quoteEnded=true;
					}
					
				}
				
			}
			
			if (startIx<length) {
				token=line.substring(startIx,length).trim();
				tokens.add(token);
			}
			
			if (length>0 && line.charAt(length-1)==wordSeparator) //If this line end on a comma, there is still a "blank string" token after the comma.
				tokens.add("");
			
			return tokens;
		}
		
		/**
		 * Unquoted tokens are trimmed, while quoted ones keep inner spaces. A separator right
		 * after a closing quote adds no extra token. Example: "a,""b""",c gives [a,"b"] and [c].
		 */
		private static List<String> getDelimitedTokens(String line, char quoteChar, char wordSeparator, char escapeCharacter) {
			String escapedQuoteStr = "" + escapeCharacter + quoteChar;
			String quoteStr = "" + quoteChar;
			line = line.trim();
			
			final char NONE = 'x';
			
			ArrayList<String> tokens=new ArrayList<String>();
			
			int length=line.length();
			int startIx=0,endIx=length;
			
			char startQuote=NONE;
			boolean quoteEnded=false, escaped=false;
			
			String token;
			for (int i=0 ; i<length ; i++){
				char c=line.charAt(i);
				if (c==wordSeparator && startQuote==NONE){
					endIx=i;
					if (quoteEnded)
						quoteEnded=false;
					else {
						token = line.substring(startIx,endIx).trim().replace(escapedQuoteStr, quoteStr);
						tokens.add(token);
					}
					startQuote=NONE;
					startIx=i+1;
				}
				if (c==quoteChar){
					
					if ((!escaped) && (startQuote==NONE)){
						startQuote=c;
						//start the token at the opening quote; it is skipped when the token is cut
						startIx=i;
					} else {
						if (!escaped) {
							// Escape and quote are the same char here, so a doubled quote inside
							// quotes sets escaped and the second quote only clears it.
							if (c==escapeCharacter &&
									i+1 < length &&
								line.charAt(i+1) == quoteChar) {
								
								escaped=true;
							}
							if (!escaped) {
								endIx=i;
								token = line.substring(startIx+1,endIx).replace(escapedQuoteStr, quoteStr);
								tokens.add(token);
								startQuote=NONE;
								startIx=i+1;
								quoteEnded=true;
							}
						} else {
							escaped=false;
						}
						
					}
					
				} else if (c==escapeCharacter) {
					escaped=(!escaped);
				}
				
			}
			
			if (startIx<length) {
				token=line.substring(startIx,length).trim().replace(escapedQuoteStr, quoteStr);
				tokens.add(token);
			}
			
			if (length>0 && line.charAt(length-1)==wordSeparator) //If this line end on a comma, there is still a "blank string" token after the comma.
				tokens.add("");
			
			return tokens;
		}
		
		/**
		 * Non-empty cells are quoted with inner quotes doubled, and empty cells are written as
		 * nothing. Example: [a,"",b"c] gives "a",,"b""c".
		 */
		public static String toString(List<List<String>> list) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0 ; i < list.size() ; i++) {
				List<String> row = list.get(i);
				for (int j = 0 ; j < row.size() ; j++) {
					String s = row.get(j);
					if (!s.equals("")) {
						s = "\"" + s.replaceAll("\"", "\"\"") + "\"";
						sb.append(s);
					}
					
					if (j < row.size() - 1)
						sb.append(separator);
				}
				sb.append("\n");
			}
			return sb.toString();
		}
		
		/**
		 * Returns csv itself if already grouped. Otherwise rows are shared, so adding the column
		 * also changes the caller's lists. The header gets groupName and each data row gets "".
		 * Example: [a,b],[1,2] gives [g,a,b],["",1,2], which isCSVDataGrouped then reports as
		 * grouped.
		 */
		public static List<List<String>> addGroupColumnToCSV(List<List<String>> csv, String groupName) {
			if (CSVDataSets.isCSVDataGrouped(csv)) //already grouped
				return csv;
			List<List<String>> updatedCsv = new ArrayList<List<String>>();
			
			//first line is header line. add the group name header
			updatedCsv.add(csv.get(0));
			updatedCsv.get(0).add(0, groupName);
			
			//skip header line of incoming csv data, since we took care of it above
			for (int i = 1 ; i < csv.size() ; i++) {
				List<String> line = csv.get(i);
				//Don't add completely empty row
				boolean isCompletelyEmptyRow = line.isEmpty() ||
						( line.size() == 1 &&
							line.get(0).trim().isEmpty() );
				if (isCompletelyEmptyRow) continue;
				
				updatedCsv.add(line);
				updatedCsv.get(updatedCsv.size()-1).add(0, "");
			}
			
			return updatedCsv;
		}
		
		/**
		 * Pads shorter rows with "" up to the header width, not counting trailing empty header
		 * cells; longer rows are left as is. Example: header [a,b,""] and row [1] give [1,""].
		 */
		public static void equalizeRowsWithHeader(List<List<String>> csvData) {
			if (csvData == null || csvData.isEmpty() || csvData.get(0).isEmpty()) {
				return;
			}
			List<String> headerRow = csvData.get(0);
			
			//detect trailing blank columns
			int headerSize;
			for (headerSize = headerRow.size(); headerSize > 0 && headerRow.get(headerSize-1).isEmpty(); headerSize--) {}
			if (headerSize == 0) {
				return; //nothing to do here, since row 0 is completely filled with blanks
			}
			
			for (int i = 1; i < csvData.size(); i++) {
				if (csvData.get(i).size() < headerSize) {
					for (int j = csvData.get(i).size(); j < headerSize; j++) {
						csvData.get(i).add("");
					}
				}
			}
		}
}
