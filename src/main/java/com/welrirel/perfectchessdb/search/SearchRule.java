/*
 * Describes one search criterion, tagged with a SearchType that tells which fields are meaningful.
 * Each constructor fills a different subset of fields, and the rest stay null or -1. The static
 * factories fix the type: createTagRule has forms for one tag with a value, two tags with a value,
 * and a tag with a min and max. createCategoryRule and createPositionRules cover the other two. No
 * factory exists for MATERIAL, and the constructors do not check that the given type matches the
 * fields supplied. SearchRules then selects rules by comparing types with isType.
 */
package com.welrirel.perfectchessdb.search;

import com.welrirel.perfectchessdb.Material;
import com.welrirel.perfectchessdb.Position;

public class SearchRule
{
	public enum SearchType {TAG, CATEGORY, POSITION, MATERIAL};
	private SearchType type;
	private Material material;
	private Position position;
	/**
	 * tag also holds the category for CATEGORY rules, and tag2 stays null unless the four-argument
	 * constructor is used.
	 */
	private String tag, tag2=null;
	private String value;
	/**
	 * -1 marks a bound that was not set, since only the min/max constructor assigns these fields.
	 */
	private int min=-1, max=-1;
	
	public SearchRule(SearchType type, Material mat)
	{
		this.type=type;
		this.material=mat;
	}
	
	public SearchRule(SearchType type, Position position)
	{
		this.type=type;
		this.position=position;
	}
	
	public SearchRule(SearchType type, String cat)
	{
		this.type=type;
		this.tag=cat;
	}
	
	public SearchRule(SearchType type, String tag, int min, int max)
	{
		this.type=type;
		this.tag=tag;;
		this.min=min;
		this.max=max;
	}
	
	public SearchRule(SearchType type,String tag, String value)
	{
		this.type=type;
		this.tag=tag;
		this.value=value;
	}
	
	public SearchRule(SearchType type,String tag,String tag2, String value)
	{
		this.type=type;
		this.tag=tag;
		this.tag2=tag2;
		this.value=value;
	}
	
	public static SearchRule createTagRule(String tag,String value)
	{
		return new SearchRule(SearchType.TAG,tag,value);
	}
	
	public static SearchRule createTagRule(String tag1,String tag2,String value)
	{
		return new SearchRule(SearchType.TAG,tag1,tag2,value);
	}
	
	public static SearchRule createTagRule(String tag,int min,int max)
	{
		return new SearchRule(SearchType.TAG,tag,min,max);
	}
	
	public static SearchRule createCategoryRule(String cat)
	{
		return new SearchRule(SearchType.CATEGORY,cat);
	}
	
	public boolean isType(SearchType type)
	{
		return this.type==type;
	}

	/**
	 * Reads the same field as getTag, because category rules store their category in tag.
	 */
	public String getCategory()
	{
		return tag;
	}

	public String getType()
	{
		// Returns the enum constant name, such as "TAG", not the enum itself.
		return type.toString();
	}

	public String getTag()
	{
		return tag;
	}

	public String getSecondTag()
	{
		return tag2;
	}

	public String getValue()
	{
		return value;
	}

	public int getMin()
	{
		return min;
	}
	
	public int getMax()
	{
		return max;
	}
	
	public static SearchRule createPositionRules(Position position) {
		return new SearchRule(SearchType.POSITION, position);
	}

	public Position getPosition()
	{
		return position;
	}

	public Material getMaterial()
	{
		return material;
	}
}
