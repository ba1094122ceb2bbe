package com.dy.plugin.resttemple;

import java.util.Comparator;

public class StringSortUtil implements Comparator<String> {
	
	public static final int UP=1;//升序
	public static final int DOWN=-1;//降序
	private int sortVal;
	
	public StringSortUtil(){}
	
	public StringSortUtil(int sortVal){
		this.sortVal=sortVal;
	}

	@Override
	public int compare(String o1, String o2) {
		// With the no-argument constructor sortVal stays 0, so every pair compares equal and a
		// sort leaves the list unchanged.
		return sortVal==UP?sortUp(o1, o2):sortVal==DOWN?sortDown(o1, o2):0;
	}

	/**
	 *上升
	 * @param o1
	 * @param o2
	 * @return
	 */
	private int sortUp(String o1, String o2) {
		return o1.compareTo(o2)<0?-1:o1.compareTo(o2)>0?1:0;
	}

	/**
	 * 降序
	 * @param o1
	 * @param o2
	 * @return
	 */
	private int sortDown(String o1, String o2) {
		return o1.compareTo(o2)>0?-1:o1.compareTo(o2)<0?1:0;
	}
}
