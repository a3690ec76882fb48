package com.welrirel.perfectchessdb.search;

import com.welrirel.perfectchessdb.search.SearchRule.SearchType;

import java.util.ArrayList;

/**
 * Keeps SearchRule objects in the order they were added and answers queries by filtering on
 * SearchType. The list getters return a new list on each call, so changing the result does not
 * change this set. The single-rule getters return the first matching rule in insertion order, or
 * null, so later position or material rules are never returned.
 */
public class SearchRules
{
	private ArrayList<SearchRule> rules;
	
	public SearchRules()
	{
		rules=new ArrayList<SearchRule>();
	}
	
	public void add(SearchRule rule)
	{
		// Neither duplicates nor rules of any type are rejected; every add appends to the end of
		// the list.
		rules.add(rule);
	}
	
	public boolean hasCategoryRule()
	{
		for(SearchRule rule:rules){
			if(rule.isType(SearchType.CATEGORY)){
				return true;
			}
		}
		return false;
	}
	
	public boolean hasTagRule()
	{
		for(SearchRule rule:rules){
			if(rule.isType(SearchType.TAG)){
				return true;
			}
		}
		return false;
	}
	
	public boolean hasPositionRule()
	{
		for(SearchRule rule:rules){
			if(rule.isType(SearchType.POSITION)){
				return true;
			}
		}
		return false;
	}
	
	public ArrayList<SearchRule> getCategoryRules()
	{
		// A fresh list is built on each call, and it is empty when no category rule was added.
		ArrayList<SearchRule> catRules=new ArrayList<SearchRule>();
		for(SearchRule rule:rules){
			if(rule.isType(SearchType.CATEGORY)){
				catRules.add(rule);
			}
		}
		return catRules;
	}
	
	public ArrayList<SearchRule> getTagRules()
	{
		ArrayList<SearchRule> tagRules=new ArrayList<SearchRule>();
		for(SearchRule rule:rules){
			if(rule.isType(SearchType.TAG)){
				tagRules.add(rule);
			}
		}
		return tagRules;
	}

	public SearchRule getPositionRule()
	{
		// Stops at the first position rule in add order.
		for(SearchRule rule:rules){
			if(rule.isType(SearchType.POSITION)){
				return rule;
			}
		}
		return null;
	}

	public int size()
	{
		return rules.size();
	}

	public SearchRule getMaterialRule() 
	{
		for(SearchRule rule:rules){
			if(rule.isType(SearchType.MATERIAL)){
				return rule;
			}
		}
		return null;
	}

	public boolean hasMaterialRule() 
	{
		// Runs the same scan as getMaterialRule, so calling both goes through the list twice.
		return (getMaterialRule()!=null);
	}
}
