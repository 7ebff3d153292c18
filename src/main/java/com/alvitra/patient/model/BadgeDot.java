/*
 * Represents a badge node identified by a key, showing either a dot flag or a count, and linked to
 * parent and child nodes through lists. Links are one-way: addParent and addChild do not update
 * the other node and do not reject duplicates. toString flattens a node and the keys of its links
 * into one #-separated string.
 */
package com.alvitra.patient.model;

import com.alvitra.patient.utility.StringUtil;

import java.util.ArrayList;

public class BadgeDot {
	boolean isShowDot = false;
	int badgeNum=0;
	String key;

	ArrayList<BadgeDot> children= new ArrayList<BadgeDot>();
	ArrayList<BadgeDot> parents= new ArrayList<BadgeDot>();

	public BadgeDot(){
	}

	public BadgeDot(String key,int badgeNum){
		this.key=key;
		this.badgeNum=badgeNum;
	}

	public BadgeDot( String key,boolean isShowDot){
		this.key=key;
		this.isShowDot=isShowDot;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isShowDot() {
		return isShowDot;
	}

	public void setShowDot(boolean showDot) {
		isShowDot = showDot;
	}

	public int getBadgeNum() {
		return badgeNum;
	}

	public void setBadgeNum(int badgeNum) {
		this.badgeNum = badgeNum;
	}

	public ArrayList<BadgeDot> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<BadgeDot> children) {
		this.children = children;
	}

	public ArrayList<BadgeDot> getParents() {
		return parents;
	}

	public void setParents(ArrayList<BadgeDot> parents) {
		this.parents = parents;
	}

	/**
	 * contains uses equals, which BadgeDot does not override. It therefore matches only the same
	 * instance, not another node with the same key.
	 */
	public boolean hasParent(BadgeDot badgeDot){

		return parents.contains(badgeDot);
	}

	public boolean hasParent(String parentKey){

		// A blank key or an empty parent list returns false without scanning.
		if(StringUtil.isBlank(parentKey)||parents.size()<=0){
			return false;
		}

		for (BadgeDot badgeDot: parents){
			if(badgeDot.getKey().equals(parentKey)){
				return true;
			}
		}
		return false;
	}

	public void addParent(BadgeDot badgeDot){
		parents.add(badgeDot);
	}

	public boolean hasChild(BadgeDot badgeDot){
		return children.contains(badgeDot);
	}
	public void addChild(BadgeDot badgeDot){
		children.add(badgeDot);
	}



	// Serializes as key#dot#badgeNum#parent&key...#child&key..., divider #

	public String toString(){

		String divider="#";

		StringBuilder sb= new StringBuilder();
		sb.append(key);
		sb.append(divider);
		sb.append(isShowDot? "1":"0");
		sb.append(divider);
		sb.append(String.valueOf(badgeNum));
		sb.append(divider);


		if(parents.size()>0){
			for(int i=0;i<parents.size();i++){
				sb.append("parent&"+parents.get(i).getKey()+divider);
			}
		}

		if(children.size()>0){
			for(int i=0;i<children.size();i++){
				sb.append("child&"+children.get(i).getKey()+divider);
			}
		}
		String retVal=sb.toString();

		// remove the trailing divider

		if(retVal.length()>0) {

			// Example: key home, dot on, count 3, one parent root and one child msg give
			// home#1#3#parent&root#child&msg; with no links the result is home#1#3.
			retVal = retVal.substring(0, retVal.length() - 1);
		}
		return retVal;

	}


}
