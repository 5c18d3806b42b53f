/*
 * Holds one book list as a plain mutable record: title, items, position, total, label, an
 * attribute map and a timestamp. List and Map are untyped, so callers cast the elements they read.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;
import java.util.Map;

public class MyBookListData {      

	private String title;
	private List items;
	private int position;
	private int total;
    /**
     * The timestamp has a setter but no getter in this class.
     */
    private long timestamp;
	private Map attributes;
	private String label;
	
	/**
	 * Leaves every reference field null and every number zero until the setters run.
	 */
	public MyBookListData(){
		
	}
	
	public Map getAttributes(){
		return attributes;
	}

	public int getPosition(){
		return position;
	}
	public String getTitle(){
		return title;
	}
	
	public List getItems(){
		return items;
	}


	public String getLabel(){
		return label;
	}

	public int getTotal(){
		return total;
	}

	public void setAttributes(Map aMap){
		attributes = aMap;
	}
	public void setTimestamp(long aTm){
		timestamp = aTm;
	}

	public void setPosition(int aPos){
		position = aPos;
	}	

	public void setTitle(String aStr){
		title = aStr;
	}

	public void setItems(List aList){
		items = aList;
	}

	public void setLabel(String aStr){
		label = aStr;
	}

	public void setTotal(int aNum){
		total = aNum;
	}
}
