/*
 * Splits a list such as "100px, 20%, *" on whitespace and commas into parallel arrays of values
 * and types, here [100, 20, 1] and [0, 1, 2], where type 0 is a plain or px length, 1 a percentage
 * and 2 a star share.
 */
package ice.pilots.html4;

import java.util.StringTokenizer;

final class MultiLengthList {
	
	private int currentType;
	private int currentValue;
	
	private int[] values;
	private int[] types;
	
	int[] getTypes(){
		return types;
	}
	
	int[] getValues(){
		return values;
	}
	
	private void parseToken(String token){
		currentValue = 0;
		if(token.indexOf("%") != -1)
			currentType = 1;
		else if(token.indexOf("*") != -1){
			currentType = 2;
			// A bare "*" has no number and counts as 1; "2*" gives 2.
			if(currentValue == 0)
				currentValue++;
		}
		else{
			currentType = 0;
			if(token.endsWith("px"))
				token = token.substring(0, (token.length() - 2));
		}
		if(currentType > 0)
			token = token.substring(0, token.length() - 1);
		// A token with no readable number keeps the value set above: 0, or 1 for a star.
		try{
			currentValue = Integer.parseInt(token);
		}
		catch(Exception ex){}
	}
	
	MultiLengthList(String instruction){
		
		StringTokenizer tok = new StringTokenizer(instruction, " \t\n\r,");
		int num = tok.countTokens();
		values = new int[num];		
		types = new int[num];
		try{
			int count = 0;
			while(tok.hasMoreElements()){
				parseToken(tok.nextToken());
				values[count] = currentValue;
				types[count] = currentType;
				count++;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
}
